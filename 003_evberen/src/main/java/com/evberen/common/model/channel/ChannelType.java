/*
 * Three channel kinds; a Channel keeps one, set only when it is built.
 */
package com.evberen.common.model.channel;

public enum ChannelType {
    INPUT, OUTPUT, OTHER
}
