// Stand-in for the Google+ profile (play-services-plus Person): only the profile picture.
package com.google.android.gms.plus.model.people;

public class Person {
    private final String imageUrl;

    public Person(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public boolean hasImage() {
        return imageUrl != null;
    }

    public Image getImage() {
        return new Image();
    }

    public class Image {
        public String getUrl() {
            return imageUrl;
        }
    }
}
