/*
 * Handles init messages by passing each one unchanged to CommonInitConsumer's onMessage, with no
 * handling of its own.
 */
package kd.sihc.soefam.business.message.consumer;

import kd.bos.mq.MessageAcker;
import kd.hr.hbp.business.init.CommonInitConsumer;

public class InitFilPerDataConsumer extends CommonInitConsumer {

    @Override
    public void onMessage(Object body, String messageId, boolean resend, MessageAcker messageAcker) {
        super.onMessage(body, messageId, resend, messageAcker);
    }
}
