/*
 * Holds an audio track's tag strings, and any of them may be null. Instances come from empty(),
 * which leaves every field null, or from MetadataBuilder. The builder's chained setters collect
 * values, and build() copies them into a new TrackMetadata.
 */
package com.mivorio.dev137436.app382229;

public final class TrackMetadata {
    /**
     * Package-private and not final, so code in this package can read and change them after build.
     */
    String title;
    String artist;
    String album;
    String year;
    String genre;
    /**
     * Duration stays a string; MetadataLoader stores the retriever's text unparsed.
     */
    String duration;

    private TrackMetadata() {}

    public static TrackMetadata empty() {
        return new TrackMetadata();
    }

    public static final class MetadataBuilder {
        private String title;
        private String artist;
        private String album;
        private String year;
        private String genre;
        private String duration;

        public MetadataBuilder() {}

        public MetadataBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public MetadataBuilder setArtist(String artist) {
            this.artist = artist;
            return this;
        }

        public MetadataBuilder setAlbum(String album) {
            this.album = album;
            return this;
        }

        public MetadataBuilder setYear(String year) {
            this.year = year;
            return this;
        }

        public MetadataBuilder setGenre(String genre) {
            this.genre = genre;
            return this;
        }

        public MetadataBuilder setDuration(String duration) {
            this.duration = duration;
            return this;
        }

        /**
         * Each call returns a fresh object, so one builder can produce several independent
         * results.
         */
        public TrackMetadata build() {
            TrackMetadata metadata = new TrackMetadata();
            metadata.title = title;
            metadata.artist = artist;
            metadata.album = album;
            metadata.year = year;
            metadata.genre = genre;
            metadata.duration = duration;
            return metadata;
        }
    }
}
