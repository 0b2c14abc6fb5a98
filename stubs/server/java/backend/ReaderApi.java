// Part of the backend stand-in (see Backend): the reader's, discussions' and reading partners' endpoints.
package backend;

class ReaderApi {

    static void register(final Backend b) {
    }
}
