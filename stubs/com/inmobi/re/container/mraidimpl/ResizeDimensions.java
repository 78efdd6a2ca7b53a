package com.inmobi.re.container.mraidimpl;

/**
 * Stand-in for the InMobi ads SDK's resize dimensions (an outside ad service): only named by the
 * web view listener, never built here.
 */
public class ResizeDimensions {
}
