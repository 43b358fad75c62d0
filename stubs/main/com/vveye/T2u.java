/*
 * Stand-in for the closed tunnel library com.vveye.T2u, through which the direct
 * panel SW16 reached a board outside the LAN ("remote"). The app calls one member of it: Exit(),
 * on SW16's teardown, to shut the library's tunnels down. This stand-in holds no tunnels (SW16
 * connects straight to the address it is given), so there is nothing for Exit() to close.
 */
package com.vveye;

public class T2u {
	/** Shuts the library down, closing the tunnels it holds (here: none). */
	public static void Exit() {
	}
}
