package com.inet.thread.job.manager.queue;

import com.inet.id.GUID;
import com.inet.thread.job.manager.ManageableJob;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import javax.annotation.Nonnull;

/**
 * A queue that lets the users take turns: the next job is the oldest waiting job of the user with the fewest running
 * jobs. So one user with many jobs can not block the jobs of other users. Jobs without a user count as the jobs of
 * one user.
 */
public class TakeOnePerUserQueue implements ManageableJobQueue {

    /**
     * Kept as a reference, not copied, so every ordering counts the jobs running at that moment.
     */
    private final List<ManageableJob<?, ?>> runningJobs;

    private final List<ManageableJob<?, ?>> waitingJobs = new ArrayList<>();

    /**
     * Creates the queue.
     *
     * @param runningJobs the view of the currently running jobs, it is read to count the running jobs of each user
     */
    public TakeOnePerUserQueue( @Nonnull List<ManageableJob<?, ?>> runningJobs )
    {
        this.runningJobs = runningJobs;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void add( ManageableJob<?, ?> job )
    {
        // Uses equals, so a job that is added twice still waits only once.
        if( !waitingJobs.contains( job ) )
        {
            waitingJobs.add( job );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean remove( ManageableJob<?, ?> job )
    {
        return waitingJobs.remove( job );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int size()
    {
        return waitingJobs.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ManageableJob<?, ?> getNextWaitingJobToExecute()
    {
        // Sub jobs still count toward their user's turn in the order but are never returned.
        for( ManageableJob<?, ?> job : executionOrder() )
        {
            if( job.getParentJob() == null )
            {
                return job;
            }
        }
        return null;
    }

    /**
     * Returns the waiting jobs in the order of execution.
     *
     * @return the iterator, it does not remove jobs from the queue
     */
    @Override
    public Iterator<ManageableJob<?, ?>> iterator()
    {
        return executionOrder().iterator();
    }

    /**
     * Orders the waiting jobs: repeatedly the user with the fewest running and already ordered jobs takes its oldest
     * waiting job; on a tie the user whose job waits longer goes first.
     *
     * @return the waiting jobs in the order of execution
     */
    private List<ManageableJob<?, ?>> executionOrder()
    {
        Map<GUID, UserTurn> turns = new LinkedHashMap<>();
        for( int i = 0; i < waitingJobs.size(); i++ )
        {
            // Jobs without a user have a null ID, and LinkedHashMap accepts null keys, so they
            // share one turn.
            turns.computeIfAbsent( waitingJobs.get( i ).userAccountID(), user -> new UserTurn() ).jobIndexes.add( Integer.valueOf( i ) );
        }
        // Running jobs of users with no waiting job are ignored because they cannot change the
        // order.
        for( ManageableJob<?, ?> job : runningJobs )
        {
            UserTurn turn = turns.get( job.userAccountID() );
            if( turn != null )
            {
                turn.count++;
            }
        }
        // peek is never null here because a turn is queued only while it has indexes. Example: A
        // has 2 running jobs and waits with A0, A1; B has none and waits with B2, B3. The order is
        // B2, B3, A0, A1.
        PriorityQueue<UserTurn> queue = new PriorityQueue<>( Comparator.comparingInt( ( UserTurn turn ) -> turn.count ).thenComparing( turn -> turn.jobIndexes.peek() ) );
        queue.addAll( turns.values() );

        List<ManageableJob<?, ?>> order = new ArrayList<>( waitingJobs.size() );
        while( !queue.isEmpty() )
        {
            UserTurn turn = queue.poll();
            // The indexes were added in ascending order, so poll returns the user's oldest waiting
            // job.
            order.add( waitingJobs.get( turn.jobIndexes.poll().intValue() ) );
            if( !turn.jobIndexes.isEmpty() )
            {
                // The count is changed only after poll has removed the turn. A PriorityQueue does
                // not reorder an element whose key changes while it is queued.
                turn.count++;
                queue.add( turn );
            }
        }
        return order;
    }

    /**
     * The waiting jobs of one user while the order is computed.
     */
    private static class UserTurn {

        /** the positions of the user's jobs in the list of waiting jobs, oldest first */
        private final ArrayDeque<Integer> jobIndexes = new ArrayDeque<>();

        /** the count of running and already ordered jobs of the user */
        private int count;
    }
}
