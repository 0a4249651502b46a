/*
 * Callback set for long-running work. Open and close bracket a run; percentages and counters can
 * be set absolutely or as deltas; status and sub-progress messages give text; failure and
 * cancellation can be reported or queried. The implementations in this package act on only part of
 * the set.
 */
package com.elvovia.noah.client.rich.task;

public interface ProgressReporter {

	public void reportTitle(String title);

	public void reportOpen();

	public void reportPercentComplete( float percentComplete );

	public void reportPercentCompleteDelta( float percentCompleteDelta );

	public void reportStatusMessage( String statusMessage );

	public void reportSubProgressMessage( String statusMessage );

	public void reportCounter( int counter );

	public void reportCounterMax( int counterMax );

	public void reportCounterDelta( int counterDelta );
	
	public void reportSubCounter( int subCounter );

	public void reportSubCounterDelta( int subCounterDelta );
	
	public void reportDataSize( long dataSize );

	public void reportDataSizeDelta( long dataSizeDelta );
	
	public void reportSubCounterMax( int subCounterMax );

	public void reportSubCounterMaxDelta( int subCounterMaxDelta );
	
	public void reportFailed( String reason );
	
	public boolean hasFailed();

	public void reportClose();

	public void reportCancel();

	public boolean cancelRequested();
}
