/*
 * Stand-in for the cocos2d-x engine's Cocos2dxHelper: the engine is told where the apk is
 * (a native call in the engine, plain Java here).
 */
package org.cocos2dx.lib;

public class Cocos2dxHelper {
	public static void nativeSetApkPath(String apkPath) {
		System.out.println("nativeSetApkPath(" + apkPath + ")");
	}
}
