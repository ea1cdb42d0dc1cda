// Stand-in for the Cocos2d-x engine's Cocos2dxRenderer: empty, so that AppRenderer compiles.
package org.cocos2dx.lib;

public class Cocos2dxRenderer {
}
