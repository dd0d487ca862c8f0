package com.zentetec.termmgr;



/** Standard MBean interface of RecorderManageService. */
public interface RecorderManageServiceMBean extends TermManageServiceMBean, RecordController {
}
