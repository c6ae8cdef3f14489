package com.evberen.common.config;

import org.aeonbits.owner.Accessible;
import org.aeonbits.owner.Mutable;

/**
 * Base of the program's OWNER configurations: the properties can be read by name, listed and
 * changed at run time, and listeners hear of the changes.
 */
public interface Config extends org.aeonbits.owner.Config, Accessible, Mutable {

}
