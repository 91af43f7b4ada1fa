/*
 * Sends queued event text to a pager device through a native NPC object. initialize picks a serial
 * device name from the operating system when the configured one does not fit, saves any corrected
 * name to the config, and starts the thread only if InitPager succeeds. run takes the oldest batch
 * of events from the shared queue. It pages once for each recipient whose severity threshold an
 * event reaches, then drops that batch.
 */
package com.quadefen.Jnpc.utl;

import QuadeFen.NPC;

import jalterix.event.Event;

import com.quadefen.Jnpc.NpcMain;

import java.util.ArrayList;

/**
 * Pager module
 */
public class Pager extends ServiceBase
{
    /**
     * Device name passed to InitPager; blanked on Windows, filled in from the OS when empty
     * elsewhere.
     */
    String m_strDevice;

    int m_srvSeverity;
    /**
     * Opened in initialize; run calls TermPager when its loop ends.
     */
    NPC m_Pager = new NPC();

    public Pager()
    {
        super("PAGER");
    }

    protected void EvtNotifyProc(int deviceId, ArrayList vEvent)
    {
    }

    protected int UpdateNotifyProc(String variableName, String newValue,
            String oldValue)
    {
        // nothing to update
        return 0;
    }

    public void cleanup()
    {
        // Ends the run loop; the join waits for run to finish before the pager object is
        // terminated here.
        interrupt();
        // the pager thread ends and terminates the pager before it is dropped
        try { join(); } catch (InterruptedException e) {}
        m_Pager.TermPager();
        m_Pager = null;
        clearQueue();
    }

    public boolean initialize()
    {
        boolean bRet, bFixed;

        ConfigHandler.setEnabled(ConfigHandler.PAGER, false);
        bFixed = false;
        bRet = false;

        m_srvSeverity = NpcMain.cfgHandler().LoadIntKey("PAGER_SEVERITY");
        m_strDevice = NpcMain.cfgHandler().getProperty("PAGER_DEVICE", "");
        getRecipAndSeverity("PAGER", "PAGER_RECIPIENT");

        String osName = System.getProperty("os.name");
        String arch = System.getProperty("os.arch");
        // On Windows a configured device is cleared to "" and the change is saved.
        if (osName.startsWith("Windows") && m_strDevice.length() != 0)
        {
            m_strDevice = "";
            bFixed = true;
        }
        // Elsewhere an empty device is filled from the OS: for example, Linux gets "ttyS0" and
        // SunOS on sparc gets "cua/a".
        if (!osName.startsWith("Windows") && m_strDevice.length() == 0)
        {
            if (osName.startsWith("Solaris") || osName.startsWith("SunOS"))
            {
                if (arch.startsWith("x86"))
                    m_strDevice = "cua0";
                else if (arch.startsWith("sparc"))
                    m_strDevice = "cua/a";
            } else if (osName.startsWith("Linux"))
            {
                m_strDevice = "ttyS0";
            } else if (osName.startsWith("AIX"))
            {
                m_strDevice = "tty0";
            }
            // Set even when no OS matched, so an empty device is still written back.
            bFixed = true;
        }

        if (bFixed)
        {
            // Written to ./config so the corrected name is read on the next start.
            NpcMain.cfgHandler().setProperty("PAGER_DEVICE", m_strDevice);
            NpcMain.cfgHandler().write2BinFile("./config");

            System.out.println("OS: " + osName + ", arch: " + arch);
            System.out.println("Smart fix Pager device to: " + m_strDevice);
        }

        try
        {
            // The thread starts only when InitPager returns true; an exception leaves bRet false.
            bRet = m_Pager.InitPager(m_strDevice);
            if (bRet)
                start();
        } catch (Exception ex)
        {
            NpcMain.writeLog("Pager initial error, maybe modem is not present");
        }

        return bRet;
    }

    public void run()
    {
        String content = "";
        System.out.println("Pager module start...");
        ConfigHandler.setEnabled(ConfigHandler.PAGER, true);
        ArrayList queueOBj = getQueueObj();

        try
        {
            while (!Thread.currentThread().isInterrupted())
            {
                synchronized (queueOBj)
                {
                    if (queueOBj.size() > 0)
                    {
                        ArrayList evts = (ArrayList) queueOBj.get(0);

                        for (int i = 0; i < evts.size(); i++)
                        {
                            content = "";
                            Event evt = (Event) evts.get(i);

                            // send Pager message by each recipient
                            for (int j = 0; j < m_vRecipient.size(); j++)
                            {
                                // m_vSeverity is read by the same index as m_vRecipient, giving
                                // each recipient its own threshold.
                                int severity = (Integer) m_vSeverity.get(j);

                                if (evt.evtTime.severity >= severity)
                                {
                                    content = "ID " + m_nDeviceId + ", "
                                            + evt.evtString + "\r\n";
                                    // The recipient name is not part of the text. For example,
                                    // with thresholds [2, 5] an event of severity 5 sends the same
                                    // page twice, and severity 3 sends it once.
                                    m_Pager.SendPager(content);
                                }
                            }
                        }
                        // The batch is removed only after every event in it has been paged, while
                        // the queue lock is still held.
                        queueOBj.remove(0);
                    }

                    Thread.sleep(100);
                }
            }
        } catch (InterruptedException e)
        {
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        ConfigHandler.setEnabled(ConfigHandler.PAGER, false);
        m_Pager.TermPager();
    }

}
