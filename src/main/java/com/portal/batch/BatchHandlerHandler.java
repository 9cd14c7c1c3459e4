/*
 * Runs a batch handler on a new thread and records how it ended. A Runner works in one of two
 * ways. For the Rel bridge it loads the Rel class by reflection, calls its relInit with the
 * arguments, and counts active runs per name in BatchController.threadMap. Otherwise it builds an
 * argument array from a command line plus the handler and data poids and runs it as an external
 * process. Each constructor starts its thread at once, and the outcome is written back through
 * BatchDBOperator.
 */
package com.portal.batch;

import com.portal.pcm.DefaultLog;
import com.portal.pcm.EBufException;
import com.portal.pcm.Poid;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

class BatchHandlerHandler
{
	public static final int STDIN = 0;
	public static final int STDOUT = 1;
	public static final int STDERR = 2;
	private static final String __file__ = "BatchHandlerHandler.java";
	private static final String REL_CLASS_NAME = "com.portal.rel.Rel";

	private Process proc;


	//--------------------------------------------------------------------------
	//	Rel - bridge 
	//--------------------------------------------------------------------------
	BatchHandlerHandler(String[] cmds, Poid hp, String name)
	{
		// Rel runs are placed in BatchController.tGroup, while the command-line constructors below
		// create threads in the calling thread's group.
		Runner rRunner = new Runner(cmds,hp,name);
		Thread rThread = new Thread(BatchController.tGroup,rRunner);
		rThread.start();
	}

	// ------------------------------------------------------------------------
	//	CmdLine with Data poid
	// ------------------------------------------------------------------------
	BatchHandlerHandler(String eventname, Poid hpoid, Poid dataPoid, String cmdline)
	{
		proc=null;

		Runner rRunner = new Runner(eventname,hpoid, dataPoid, cmdline);
		Thread rThread = new Thread(rRunner);
		rThread.start();
	}

	// ------------------------------------------------------------------------
	//	CmdLine with just Handler poid
	// ------------------------------------------------------------------------
	BatchHandlerHandler(String eventname, Poid hpoid, String cmdline)
	{
		proc=null;

		Runner rRunner = new Runner(eventname,hpoid,null,cmdline);
		Thread rThread = new Thread(rRunner);
		rThread.start();
	}

	// -------------------------------------------------------------------------
	// Private class which runs a handler in its own thread, either through
	// the Rel class or as an external process, and records its status.
	// -------------------------------------------------------------------------
	private class Runner implements Runnable
	{
		private String 		name;
		private Poid		handlerPoid;
		private String[]	cmds;
		private boolean		relClass;
	
		// ---------------------------------------------------------------------
		//	Constructor for new Rel impl
		// ---------------------------------------------------------------------
		Runner(String[] cmds, Poid hp, String name) 
		{
			// The argument array is copied so that later changes by the caller do not reach the
			// running thread.
			int length = cmds.length;
			this.cmds=new String[length];
			for(int i=0;i<length;i++)
			{
				this.cmds[i] = cmds[i];	
			}
			this.relClass = true;
			this.name = new String(name);
			this.handlerPoid= hp;
		}
		
		// ---------------------------------------------------------------------
		//	Constructor for exec call to an external program
		// ---------------------------------------------------------------------
		Runner(String name, Poid hp, Poid dataPoid, String cmdline)
		{
			this.handlerPoid=hp;
			// The handler poid is dereferenced here, so it must be non-null for command-line runs;
			// the name gains its id, so event load with id 42 becomes load-42.
			this.name=name + "-" + this.handlerPoid.getId();
			String cmd,args;

			cmdline = cmdline.trim();
			// The command line is split at its first space only, and everything after that space
			// stays a single argument: bin/load -v x with a data poid gives bin/load, -v x, "-p
			// <handler poid> " and "-d <data poid> ", each flag element ending in a space.
			int loc = cmdline.indexOf(' ');
			this.relClass=false;
				
			if(loc != -1)
			{
				cmd = cmdline.substring(0,loc);	
				args = cmdline.substring(loc+1,cmdline.length());
				if(dataPoid == null)
				{
					cmds=new String[3];
					cmds[0]=cmd;
					cmds[1]=args;
					cmds[2]="-p "+this.handlerPoid.toString()+" ";
				}
				else	
				{
					cmds=new String[4];
					cmds[0]=cmd;
					cmds[1]=args;
					cmds[2]="-p "+this.handlerPoid.toString()+" ";
					cmds[3]="-d "+dataPoid.toString()+" ";
				}
			}
			else
			{
				if(dataPoid == null)
				{
					cmds=new String[2];
					cmds[0]=cmdline;
					cmds[1]="-p "+this.handlerPoid.toString()+" ";
				}
				else
				{
					cmds=new String[3];
					cmds[0]=cmdline;
					cmds[1]="-p "+this.handlerPoid.toString()+" ";
					cmds[2]="-d "+dataPoid.toString()+" ";
				}
			}
		}

		public void run()
		{
			Process proc;
			int handlerStatus=BatchController.NOT_STARTED;
			int retVal=-1;
			
			long threadId=Thread.currentThread().getId();
			
			if(this.relClass == true)
			{
				try
				{
					// The counter for this name is raised before work starts and lowered in the
					// finally block, so threadMap must already hold an entry for the name.
					synchronized(BatchController.threadMap)
					{
						int val = BatchController.threadMap.get(this.name).intValue();
						BatchController.threadMap.put(this.name, val+1);
					}
					if (this.handlerPoid != null)
						BatchDBOperator.setHandlerStatus(this.handlerPoid, BatchController.STARTED);

					Class relClazz=null;
					Object relObject=null;
					
					// relInit is looked up with a single String[] parameter and must return an
					// Integer; zero means success, and any other value marks the run
					// FAILED_TO_COMPLETE.
					relClazz = Class.forName(REL_CLASS_NAME);
					relObject=relClazz.newInstance();
					Object args[] = new Object[1];
					Class paramTypes[] = new Class[1];
   					paramTypes[0] = String[].class;
   					Method init=relClazz.getMethod("relInit",paramTypes);
					args[0] = this.cmds;
					int ret=((Integer)(init.invoke(relObject,args))).intValue();
					if(ret==0)
					{
						handlerStatus = BatchController.COMPLETED;

						// A failure to record success is ignored. handlerStatus stays COMPLETED, so
						// the later status update is skipped.
						try
						{
							if (this.handlerPoid != null)
								BatchDBOperator.setHandlerStatus(this.handlerPoid, handlerStatus);
						}
						catch (Exception ex)
						{
						}
					}
					else
					{
						handlerStatus = BatchController.FAILED_TO_COMPLETE;
						System.out.println("Relinit failed, ThreadId ="+threadId);
					}
				}
				catch (Exception ex)
				{
						// Any exception in this branch, including a reflection failure or a failed
						// STARTED status update, marks the Rel run FAILED_TO_START.
						handlerStatus=BatchController.FAILED_TO_START;
						DefaultLog.log(2, "RuntimeException caught");
						DefaultLog.log(2, ex.getMessage());
				}
				finally
				{
					synchronized(BatchController.threadMap)
					{
						int val = BatchController.threadMap.get(this.name).intValue();
						BatchController.threadMap.put(this.name, val-1);
					}
				}
			}
			else
			{
				try
				{
					File tmpfile=null;
					// Backslashes become slashes so the directory part can be found: C:\bin\load
					// becomes C:/bin/load and runs with working directory C:/bin. A path with no
					// slash, or with only a leading one, runs in the current working directory.
					if(cmds[0].indexOf('\\') != -1)
						cmds[0]=cmds[0].replace('\\','/');
					int idx=cmds[0].lastIndexOf('/');

					if (idx > 0)
					{
						String tmpdirname=cmds[0].substring(0, idx);

						tmpfile=new File(tmpdirname);

						for (int x=0; x<cmds.length; x++)
							DefaultLog.log(8, "CMD["+x+"] is :"+cmds[x]);

						proc = Runtime.getRuntime().exec(cmds, null, tmpfile);
					}
					else
						proc = Runtime.getRuntime().exec(cmds);
					
					// Both output streams are drained on their own threads so the child does not
					// stall on a full pipe while waitFor blocks.
					BatchStreamGobbler error = new BatchStreamGobbler(proc.getErrorStream(), STDERR);
					BatchStreamGobbler output = new BatchStreamGobbler(proc.getInputStream(), STDOUT);

					error.start();
					output.start();
					retVal=proc.waitFor();

					// A non-zero exit code is recorded as FAILED_TO_START, not FAILED_TO_COMPLETE.
					if (retVal != 0)
					{
						String msg="Executed process returned with non-zero value: "+retVal; 
						DefaultLog.log(8, msg);
						handlerStatus=BatchController.FAILED_TO_START;
					}
					else
					{
						handlerStatus = BatchController.COMPLETED;
					}
				}
				catch (IOException ex)
				{
						handlerStatus=BatchController.FAILED_TO_START;
						String msg=new StringBuffer(name).append(" failed to start: ").append(ex.getMessage()).toString();
	
						DefaultLog.log(2, "IOException caught");
						DefaultLog.log(2, msg);
				}
				catch (SecurityException ex)
				{
						handlerStatus=BatchController.FAILED_TO_START;
						String msg=new StringBuffer(name).append(" failed to start: ").append(ex.getMessage()).toString();
	
						DefaultLog.log(2, "SecurityException caught");
						DefaultLog.log(2, msg);
				}
				catch (InterruptedException ex)
				{
						handlerStatus=BatchController.FAILED_TO_START;
						String msg=new StringBuffer(name).append(" failed to start: ").append(ex.getMessage()).toString();
	
						DefaultLog.log(2, "InterruptedException caught");
						DefaultLog.log(2, msg);
				}
				catch (RuntimeException ex)
				{
						handlerStatus=BatchController.FAILED_TO_START;
						DefaultLog.log(2, "RuntimeException caught");
						DefaultLog.log(2, ex.getMessage());
				}
				finally
				{
					// retVal stays -1 when the process never ran or waitFor was interrupted, so
					// the log shows -1 in those cases.
					String completedMsg=new StringBuffer(name).append(" -completed with ").append(Integer.toString(retVal)).toString();  
					DefaultLog.log(32, completedMsg);
				}
			}

			// Only non-success statuses are written here. Without a handler poid, only
			// FAILED_TO_START queues the name for reprocessing.
			if (handlerStatus != BatchController.COMPLETED)
				try
				{
					if (this.handlerPoid != null)
						BatchDBOperator.setHandlerStatus(this.handlerPoid, handlerStatus);
					else if (handlerStatus == BatchController.FAILED_TO_START)
					{
						BatchDBOperator.updateHandlerHash(this.name);
						DefaultLog.log(8, "Handler failed .. Reprocessing later ..");
					}	
				}
				catch (EBufException ex)
				{
					DefaultLog.log(8, ex.getMessage());
				}
		}
	}
}
