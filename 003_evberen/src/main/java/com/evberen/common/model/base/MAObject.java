/*
 * Adds nothing to Notifier, so subclasses get its listener handling.
 */
package com.evberen.common.model.base;

import com.evberen.common.model.base.notification.Notifier;

public class MAObject extends Notifier {

}
