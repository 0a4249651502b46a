/*
 * Keeps idle bzip2 input and output stream objects in two free lists, each locked on its own list.
 * A get call takes the first idle object or builds a new one, then binds it to the caller's
 * stream; recycling returns it to the list for the next caller.
 */
package com.elvovia.noah.common.stream.bzip;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;

public class CBZip2StreamPool
{

 static CBZip2StreamPool pool = new CBZip2StreamPool();
 
 
 LinkedList<CBZip2InputStream> availableIn = new LinkedList<CBZip2InputStream>();
 LinkedList<CBZip2OutputStream> availableOut = new LinkedList<CBZip2OutputStream>();

 public static CBZip2StreamPool getInstance(){
	 return pool;
 }
 
 public CBZip2StreamPool() {
 }
 
 public CBZip2OutputStream getOutputStream(OutputStream os) throws IOException{
	 CBZip2OutputStream out = null;
	 synchronized(availableOut){
		 if (!availableOut.isEmpty()) {
			 out = availableOut.removeFirst();
		 } else {
			 out = new CBZip2OutputStream();
		 }
	 }
	 // Binding happens outside the lock, so other threads can take or return streams meanwhile.
	 out.initializeStream(os);
	 return out;
 }
 
 
 public void recycleStream(CBZip2OutputStream out){
	 synchronized(availableOut){
		 // Nothing checks for duplicates; recycling the same object twice lets two later callers
		 // share it.
		 availableOut.add(out);
	 }
 }
 
 public CBZip2InputStream getInputStream(InputStream is) throws IOException {
	 CBZip2InputStream in = null;
	 synchronized (availableIn) {
		 if (!availableIn.isEmpty()) {
			 in = availableIn.removeFirst();
		 } else {
			 in = new CBZip2InputStream();
		 }
	 }
 	 in.initializeStream(is);
	 return in;
 }
 public void recycleStream(CBZip2InputStream in){
	 synchronized (availableIn) {
		 availableIn.add(in);
	 }
 }

 
}
