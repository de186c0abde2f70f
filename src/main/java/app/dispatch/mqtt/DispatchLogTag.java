/*
 * An empty class whose simple name, "DispatchLogTag", serves as QueueSubscriber's log tag.
 */
package app.dispatch.mqtt;

public class DispatchLogTag {
}
