package com.evberen.common.utils.math.datasets;

public class ComplexDataGroup {
}
