package com.inet.search.command;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * Identifies a repeated search, for example the search of one search field while the user types. A newer search with
 * the same id cancels a pending older one, and the result of an older search is dropped if a newer one was already
 * started. Two ids are equal if they have the same name, whatever their timestamps are.
 */
@InternalApi
public class SearchID
{
  @Nonnull
  private final String id;

  private final long timestamp;

  /**
   * Create an id for a search.
   * 
   * @param id the name of the search, the same for all its repetitions
   * @param timestamp the time at which this repetition was started, a newer one has a higher value
   */
  public SearchID( @Nonnull String id, long timestamp )
  {
    this.id = id;
    this.timestamp = timestamp;
  }

  /**
   * @return the time at which this repetition of the search was started
   */
  public long getTimestamp()
  {
    return timestamp;
  }

  @Override
  public boolean equals( Object obj )
  {
    // Only the name is compared, so a map keyed by SearchID finds an earlier repetition of the
    // same search, and the stored key still carries that repetition's timestamp.
    return obj instanceof SearchID && id.equals( ((SearchID)obj).id );
  }

  @Override
  public int hashCode()
  {
    // Must ignore the timestamp as equals does, or repetitions of one search would land in
    // different hash buckets.
    return id.hashCode();
  }
}
