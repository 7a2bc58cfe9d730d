/*
 * Stand-in for the cocos2d-x engine's Cocos2dxRenderer (the GL renderer is not rebuilt here).
 */
package org.cocos2dx.lib;

public class Cocos2dxRenderer {
}
