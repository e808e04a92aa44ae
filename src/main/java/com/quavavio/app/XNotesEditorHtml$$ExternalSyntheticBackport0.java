/*
 * Declares a public final class that has no fields or methods.
 */
package com.quavavio.app;

public final class XNotesEditorHtml$$ExternalSyntheticBackport0 {}
