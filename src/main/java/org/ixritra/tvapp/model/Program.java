/*
 * Read-only view of a program guide entry: ids, titles, episode data, descriptions, artwork URIs,
 * start and end times in UTC milliseconds, and whether it is airing now.
 */
package org.ixritra.tvapp.model;

public interface Program
{
    long getProgramId();

    long getChannelId();

    String getTitle();

    String getSeasonNumber();

    String getSeasonTitle();

    String getEpisodeNumber();

    String getEpisodeTitle();

    String getShortDescription();

    String getLongDescription();

    String getPosterArtUri();

    String getThumbnailUri();

    long getStartTimeUtcMillis();

    long getEndTimeUtcMillis();

    boolean isCurrent();
}
