package com.zentetec.decode;

import java.util.TimerTask;

import org.jboss.logging.Logger;

/**
 * Timer task that rescans the decoder MBeans of the decode service; a failure is logged and the
 * next run tries again.
 */
public class DecoderScanTask extends TimerTask {
	private static Logger logger = Logger.getLogger(DecoderScanTask.class);
	private DecodeProcessService service;

	public DecoderScanTask(DecodeProcessService service) {
		this.service = service;
	}

	public void run() {
		try {
			service.scanDecoders();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
}
