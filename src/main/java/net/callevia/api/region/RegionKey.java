package net.callevia.api.region;

/** A region, named by its id ({@code world:rx,rz}); equal by id. */
public record RegionKey(String id) {

    public RegionKey {
        if (id == null) throw new IllegalArgumentException("region id is null");
    }

    public static RegionKey of(String id) {
        return new RegionKey(id);
    }

    @Override
    public String toString() {
        return id;
    }
}
