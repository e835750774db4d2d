/*
 * Holds the app-specific C2D_MESSAGE permission name as a constant.
 */
package com.sybenex.lineage.haste;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.sybenex.lineage.haste.permission.C2D_MESSAGE";
	}
}
