// Stand-in for the platform's message acknowledger interface.
package kd.bos.mq;

public interface MessageAcker {

    void ack(String messageId);
}
