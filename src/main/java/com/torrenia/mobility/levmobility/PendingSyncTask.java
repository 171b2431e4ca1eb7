/*
 * A Runnable that calls updateGroupNotification for each of the user's active groups whose
 * pendingFlag is zero. It returns quietly on a null group list and skips null entries.
 */
package com.torrenia.mobility.levmobility;

import java.util.ArrayList;

import com.torrenia.mobility.levmobility.DatabaseHelper.GroupTable.GroupRecord;

public class PendingSyncTask implements Runnable
{

    public final Lev_ThisApplication application;
    public final String              tag;


    public PendingSyncTask( Lev_ThisApplication application, String tag )
    {
        this.application    = application;
        this.tag            = tag;
    }


    public void run()
    {
        ArrayList<GroupRecord> activeGroups         = application.app.getMyActiveGroups(tag, true);
        if ( activeGroups==null)
            return;

        int groupCount                          =  activeGroups.size();
        GroupRecord groupRow = null;
        // One try covers the whole loop, so an exception, such as one from a null pendingFlag, is
        // logged with the given tag and leaves the remaining groups unprocessed.
        try
        {
            for ( int i=0; i< groupCount; i++)
            {
                groupRow       = activeGroups.get( i );

                if ( groupRow!=null && groupRow.pendingFlag.longValue()==0L )
                {
                    application.updateGroupNotification( groupRow );
                }
            }
        }

        catch ( Exception e )
        {
            application.app.logError( tag, e, null );
        }
    }
}
