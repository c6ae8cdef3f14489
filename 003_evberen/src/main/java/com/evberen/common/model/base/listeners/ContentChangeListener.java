/*
 * Declares no methods; Notifier also registers these listeners on its child notifiers.
 */
package com.evberen.common.model.base.listeners;

public interface ContentChangeListener extends ChangeListener {

	

}
