// Stands in for Realm's configuration (io.realm.RealmConfiguration): names the store an instance opens.
package io.realm;

public class RealmConfiguration {

    private final String name;
    private final boolean deleteRealmIfMigrationNeeded;

    private RealmConfiguration(Builder builder) {
        this.name = builder.name;
        this.deleteRealmIfMigrationNeeded = builder.deleteRealmIfMigrationNeeded;
    }

    /** Instances opened with configurations of the same name share one store. */
    public String getName() {
        return name;
    }

    public static class Builder {
        private String name = "default.realm";
        // Kept as given: the in-memory store has no stored schema to migrate.
        private boolean deleteRealmIfMigrationNeeded;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            this.deleteRealmIfMigrationNeeded = true;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
