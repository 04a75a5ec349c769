package io.belriza;

/**
 * Options for a task given to a CallbackDispatcher.
 */
class TaskOptions {
}
