package telnovan.es.server;

/**
 * Created once by Main during the start; nothing in this code calls it.
 */
public class Collector
{
}
