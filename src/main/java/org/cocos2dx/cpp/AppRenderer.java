/*
 * Subclasses the Cocos2d-x renderer without adding or overriding behaviour.
 */
package org.cocos2dx.cpp;

import org.cocos2dx.lib.Cocos2dxRenderer;

public class AppRenderer extends Cocos2dxRenderer{


}
