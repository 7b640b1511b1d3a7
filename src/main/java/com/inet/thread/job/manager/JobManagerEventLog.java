/*
 * Event types for job-manager activity, written to the event log registered as "jobmanager". Each
 * constant logs itself: log looks up the job's owner account, uuid and name and builds a localized
 * message from the key "eventlog." plus the constant name.
 */
package com.inet.thread.job.manager;

import com.inet.id.GUID;
import com.inet.logging.EventLog;
import com.inet.logging.SystemEventLog;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Locale;

import javax.annotation.Nonnull;

public enum JobManagerEventLog {
    JobQueued,
    JobStart,
    JobFailed,
    JobPaused,
    JobFinished,
    MemoryExceeded;

    private static final EventLog<JobManagerEventLog> eventLog = EventLog.register( "jobmanager" );

    public void log( @Nonnull ManageableJob<?, ?> managedJob, Object... params )
    {
        UserAccount ua;
        String uuid;
        String name;
        if( managedJob != null )
        {
            GUID userAccountID = managedJob.userAccountID();
            // The account is looked up only when the job has a user id; a null job leaves account,
            // uuid and name all null and still logs.
            ua = userAccountID == null ? null : UserManager.getRecoveryEnabledInstance().getUserAccount( userAccountID );
            uuid = managedJob.uuid();
            name = managedJob.job().name();
        }
        else
        {
            ua = null;
            uuid = null;
            name = null;
        }
        String msg = SystemEventLog.MSG.getMsg( Locale.getDefault(), "eventlog." + name(), params );
        eventLog.log( this, ua, msg, null, uuid, name );
    }

}
