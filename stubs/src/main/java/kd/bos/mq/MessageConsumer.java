// Stand-in for the platform's message-queue consumer interface.
package kd.bos.mq;

public interface MessageConsumer {

    void onMessage(Object body, String messageId, boolean resend, MessageAcker acker);
}
