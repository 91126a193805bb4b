/*
 * Names which query a QueryResult came from; only SK001's result exists.
 */
package funcode;

public enum FunCode {

    QUERY_SK001_RESULT
}
