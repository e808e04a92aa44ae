package com.quavavio.app;

/**
 * The launcher activity. Everything it shows lives in MainActivityCore; reminder notifications
 * open it with the extra "open_task_id".
 */
public class MainActivity extends MainActivityCore {
}
