/*
 * One programme guide entry; start and stop bound its airing, and category names and ids are
 * parallel arrays from the feed.
 */
package org.ixritra.sdk.controller.api.response;

public class EpgProgram {
    public long id;
    public long start;
    public long stop;
    public String title;
    public String description;
    public String poster;
    public String episode_title;
    public String season_title;
    public String season_number;
    public String episode_number;
    public String age_restriction;
    public String[] category_names;
    public int[] category_ids;

    public EpgProgram() {
        // -1 marks an entry whose id was not supplied by the data.
        id = -1;
    }
 }
