package com.evberen.common.javafx.components.fxviewer; public class RotationCenter {}
