// Stand-in for the platform's message channel enum.
package kd.bos.message.api;

public enum MessageChannels {
    EMAIL,
    SMS
}
