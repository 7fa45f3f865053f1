package com.valnovio.voicefun.listeners;

/**
 * Marker interface without methods.
 */
public interface Notifier {
}
