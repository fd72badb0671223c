// Stand-in for the server framework's base of API beans whose results may be cached; whether
// caching is on is BeanProxy.isCacheEnabled().
package com.adventnet.zoho;

public class Cacheable {
}
