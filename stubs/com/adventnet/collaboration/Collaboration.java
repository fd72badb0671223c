// Stand-in for the persistence framework's data-space manager (got as bean "CollaborationBean" from
// com.adventnet.mfw.bean.BeanUtil): reserves data spaces, each on a database, and associates other
// names with a data space.
package com.adventnet.collaboration;

public interface Collaboration {

    void associateDataSpaceName(String space, String name) throws Exception;

    boolean dataSpaceExists(String space) throws Exception;

    void reserveDataSpace(String space) throws Exception;

    void reserveDataSpace(String space, String dbName) throws Exception;
}
