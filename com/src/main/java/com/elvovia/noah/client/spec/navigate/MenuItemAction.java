/*
 * Callback run when a menu item is chosen, given the client frame and the item.
 */
package com.elvovia.noah.client.spec.navigate;

import com.elvovia.noah.client.rich.ClientFrame;

public interface MenuItemAction {
	
	public void performAction (ClientFrame clientFrame, MenuItemSpec mis);

}
