/*
 * Routes one query result to exactly one abstract handler, checking timeout before errorCode, so a
 * result marked both timed out and failed goes to handleTimeout; subclasses supply the three
 * handlers.
 */
package callback;

import query.QueryResult;

/**
 * Calls exactly one of its handlers, as the query's result says.
 */
public abstract class QueryCallback {

    public void handle(QueryResult result) {
        if (result.timeout) {
            handleTimeout(result);
        } else if (result.errorCode != null) {
            handleError(result);
        } else {
            handleSuccess(result);
        }
    }

    public abstract void handleTimeout(QueryResult result);

    public abstract void handleSuccess(QueryResult result);

    public abstract void handleError(QueryResult result);
}
