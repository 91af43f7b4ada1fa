/*
 * Creates the .npcrun marker file whose deletion makes a running NpcMain stop and exit; exits with
 * status 1 when it can't.
 */
package com.quadefen.Jnpc;

import java.io.File;
import java.io.IOException;

public class NpcMainStop
{
    public static void main(String[] args)
    {
        File tempfile = new File(".npcrun");
        try
        {
            tempfile.createNewFile();
        }
        catch(IOException ioe)
        {
            System.err.println("Cannot create .npcrun: " + ioe.getMessage());
            System.exit(1);
		}
    }
}
