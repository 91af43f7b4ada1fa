/*
 * Sends the contents of a log file by email at a fixed period, speaking SMTP directly over a
 * socket, and lets other code append status lines to that same file. initalize reads the SMTP
 * server, sender, receiver and period from configuration and opens the file for appending. It must
 * return true before the thread starts, because run sleeps m_sendTime hours. Each cycle then
 * connects, sends the whole file, sends QUIT and closes. Errors from a cycle go through write2Log
 * into the file, so the next mail includes them. variableUpdateProc can change server, sender or
 * receiver between cycles.
 */
package com.quadefen.Jnpc.utl;

import com.quadefen.Jnpc.NpcMain;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;

public class JnpcLog extends Thread 
{
    /**
     * The socket and its reader and writer are non-null only between startMailSocket and
     * closeMailSocket; a new connection is made every cycle.
     */
    Socket m_socket = null;
    BufferedReader input;
    PrintWriter output;
    /**
     * Null until initalize succeeds, so until then write2Log silently drops messages.
     */
    PrintWriter fileoutput;
    String m_strSmtpSvr;
    String m_strSender;
    String m_receiver = "";
    /**
     * Fixed SMTP port; no setter changes it.
     */
    int m_portSmtp = 25;
    
    String m_filename = null;
    /**
     * Hours between mails; after a successful initalize it is always greater than zero.
     */
    int m_sendTime;
    
    public JnpcLog(String logFilename)
    {
           m_filename = logFilename;
        
        //設為daemon thread    
        setDaemon(true);  
    }

    public void closeJnpcLog()
    {
        try
        {
            if(m_socket != null)
            {            
                m_socket.close();
                input.close();
                output.close();
            }
            if(fileoutput != null)
                fileoutput.close();
            // Wakes run from Thread.sleep, so its loop ends through InterruptedException.
            interrupt();            
        }
        catch(Exception e){}  
    } 
    
    //通信后关闭SOCKET
    void closeMailSocket()
    {
        try
        {
            // QUIT is sent and one reply read before closing, so the server sees an orderly end.
            // The fields are then nulled so the next cycle starts from a fresh connection.
            String command="quit"+"\r\n";
            output.write(command);
            output.flush();
            input.readLine();
            if(m_socket != null)
            {   
                m_socket.close();
                input.close();
                output.close();
                m_socket = null;
                input = null;
                output = null;
            }           
        }
        catch(Exception e){}       
    }    
    
    public int getSendTime(){return m_sendTime;}
    
    public boolean initalize()
    {
        m_strSmtpSvr = NpcMain.cfgHandler().getProperty("LOG_SMTP", "");
        if(m_strSmtpSvr.length() == 0)
        {
            System.err.println("Jnpclog: SMTP server is not exist!");
            return false;
        }
        
        m_strSender = NpcMain.cfgHandler().getProperty("LOG_SENDER_MAIL_BOX", "");
        if(m_strSender.length() == 0)
        {
            System.err.println("Jnpclog: Sender's email is not exist!");
            return false;
        }

        m_receiver = NpcMain.cfgHandler().getProperty("LOG_RECEIVER", "");
        if(m_receiver.length() == 0)
        {
            System.err.println("Jnpclog: Receiver's email is not exist!");
            return false;
        }
        
        // Rejected unless positive, because run multiplies it into the sleep time.
        m_sendTime = NpcMain.cfgHandler().LoadIntKey("LOG_SEND_PERIOD");
        if(m_sendTime <= 0)
        {
            System.err.println("Jnpclog: LOG_SEND_PERIOD is illegal, must > 0");
            return false;
        }
        
        if(m_strSmtpSvr.length() == 0)
        {
            System.err.println("Jnpclog: SMTP server is not exist!");
            return false;
        }
        
        try
        {   
            // Appends, as NpcMain's own stream does, so the two never write over each other.
            fileoutput = new PrintWriter(new FileOutputStream(m_filename, true), true);

        }
        catch(FileNotFoundException e)
        {
            System.err.println("Create JNPC log file failed");
            return false;
        }       
        
        return true;
    }
    
    String mailSend(ArrayList strMailAddr, String subject, String content)
    {   
        String command, recv = null;
        int recipients = 0;
        try
        {
            do
            {
                // Skips "220-" continuation lines of a multi-line greeting; only a final "220 "
                // line lets the dialogue go on.
                recv = input.readLine();
            }while(recv.startsWith("220-"));
            if(!recv.startsWith("220 "))
                return recv;
         
            command = "HELO jnpc"+"\r\n";
            output.write(command);
            output.flush();
            recv = input.readLine();
            // Only a single-line "250 " reply is accepted; any other reply is returned to the
            // caller as the failure text.
            if(!recv.startsWith("250 "))
                return recv;
        }
        catch(Exception e){return null;}
         
        // recipients is still 0 here, so this block runs whenever the list is non-empty. With an
        // empty list nothing is sent and the HELO reply is returned.
        if(recipients < strMailAddr.size())
        {   
            try
            {
                command = "MAIL FROM: <" + m_strSender + ">\r\n";
                output.write(command);
                output.flush();
                recv = input.readLine();
                if(!recv.startsWith("250 "))
                    return recv;
            
                int valid = 0;
                for (int i = recipients; i < strMailAddr.size(); i++)
                {
                    String recp = (String)strMailAddr.get(i);
                    
                    command ="RCPT TO: <"+recp+">\r\n";
                    output.write(command);
                    output.flush();
                    recv = input.readLine();
                    recipients++;
                    // For example, with three addresses where the second gets 452, the third is
                    // never tried. Replies other than 250 or 452 just skip that address.
                    if(recv.startsWith("452"))
                    {
                        break;
                    }
                    else if(recv.startsWith("250"))
                    {
                        valid++;
                    }
                }
            
                // No accepted recipient means no DATA is sent; the last RCPT reply goes back as
                // the error.
                if(valid == 0)
                    return recv;
            
                command = "DATA\r\n";
                output.write(command);
                output.flush();
                recv = input.readLine();
                if(!recv.startsWith("354 "))
                    return recv;
            
                // The header is followed by a blank line that ends the headers, then an empty
                // first body line. The content ends with the "\r\n.\r\n" terminator.
                command = "Subject: "+ subject + "\r\n" + "\r\n" + "\r\n";
                command = command + content +"\r\n.\r\n";
                output.write(command);
                output.flush();
                recv = input.readLine();
                if(!recv.startsWith("250 "))
                    return recv;

            }
            catch(Exception e){e.printStackTrace(); return null;}             
        }
        
        // Here recv holds the reply to the message data, so "250 " means the server accepted the
        // mail.
        return recv;    
    }
    
    public void run()
    {
        try
        {
            while(! Thread.currentThread().isInterrupted())
            {
                    // For example, m_sendTime 2 gives 2*60*60*1000 = 7,200,000 ms. The sleep comes
                    // first, so the first mail goes out one full period after start.
                    Thread.sleep(m_sendTime*60*60*1000);//m_sendTime hours in milliseconds

                    // A failed connect is only logged; the next attempt waits another full period.
                    if(!startMailSocket())
                    {
                        write2Log("JnpcLog: Connect to SMTP " + m_strSmtpSvr + " failed");
                        continue;
                    }
                            
                    sendJnpcLogMail();
            
                    closeMailSocket();                              
            }
        }
        catch(InterruptedException i){}          
    }
    
    //當時間達到設定值時送出log mail
    public void sendJnpcLogMail()
    {
         // Reads the entire log into one string, ending each line with "\r\n".
         try
         {   
                //建立收件人email list
                ArrayList recvList = new ArrayList();
                // Only the single configured receiver is addressed.
                recvList.add(m_receiver);
                
                String recv="";
                
                //讀取log檔至字串
                BufferedReader file = new BufferedReader(new FileReader(m_filename));
                String line = "";
                String content = "";
                try
                {
                    while((line=file.readLine()) != null)
                        content += line +"\r\n";
                }
                finally{file.close();}

                //mail send
                System.out.println("JnpcLog: [" + m_sendTime + " hr]send mail to " + m_receiver + "...");
                // null means an exception during the dialogue; any other text not starting with
                // "250 " is the server's refusal, written to the log.
                if((recv = mailSend(recvList, "Jnpc log", content)) == null)
                {
                    write2Log("JnpcLog: mail exception");
                }
                else if(!recv.startsWith("250 "))
                    write2Log("JnpcLog: " + recv);
         }
         catch(Exception e){}
    }

     public void setReceiver(String receiver){m_receiver=receiver;}  
     
     public void setSender(String senderMailBox){m_strSender = senderMailBox;}
 
     public void setSmtpServer(String SmtpServer){m_strSmtpSvr = SmtpServer;}
 
     //起動SMTP服務fun
     boolean startMailSocket()
     {
         try
         {
             // Uses the current m_strSmtpSvr, so a change made through variableUpdateProc takes
             // effect on the next cycle.
             m_socket  = new Socket( m_strSmtpSvr, m_portSmtp );
            
             //讀得socket回傳值
             input = new BufferedReader( new InputStreamReader( m_socket.getInputStream()));
             // Auto-flush in PrintWriter acts only on println, printf and format, so the write
             // calls above each need their own flush.
             output = new PrintWriter( m_socket.getOutputStream(), true );
             
             return true;
         }
         catch(IOException e){
             return false;
            }      
     }
     
     public int variableUpdateProc(String key, String value)
     {
         // Only these three keys are handled and other keys are ignored. The result is always 0.
         if(key.compareTo("LOG_SMTP") == 0)
             setSmtpServer(value);
         else if(key.compareTo("LOG_SENDER_MAIL_BOX") == 0)
             setSender(value);
         else if(key.compareTo("LOG_RECEIVER") == 0)
             setReceiver(value);
                
         return 0;
     }
     
    public void write2Log(String message)
    {
        try
        {   
            if(fileoutput != null)
            {            
                // Lines end in "\n" here; sendJnpcLogMail reads them back with readLine and
                // re-ends them with "\r\n".
                fileoutput.write(message + "\n");
                fileoutput.flush();
            }
        }
        catch(Exception e){}
    }


}
