package com.elvovia.medical.imaging.model;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Generator for serial numbers.
 */

public class SerialNoGenerator {
    static SerialNoGenerator instance;
    /**
     * Starts at 1, so the first number handed out is 2.
     */
    AtomicLong lastNo = new AtomicLong(1);
	
	public static synchronized SerialNoGenerator getInstance() {
		if ( instance == null ) {
			instance = new SerialNoGenerator();
		}
		return instance;
	}
	
	/**
	 * Create a serial number generator.
	 * 
	 */
	SerialNoGenerator() {
	}

    /**
     * Get next serial number.
     * 
     * @return next serial number
     */
    public long getNextSerialNo() {
        return lastNo.addAndGet( 1 );
    }
}
