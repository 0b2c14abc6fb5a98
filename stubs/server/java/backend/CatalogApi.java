// Part of the backend stand-in (see Backend): catalogue, shelf and donation endpoints.
package backend;

class CatalogApi {

    static void register(final Backend b) {
    }
}
