// Stand-in for the grid's API.
package org.ralrario.core.bean;

import java.util.*;

import org.ralrario.admin.*;

public interface Bean {

    void setProperties(Map<String, String> properties);

    Map<String, String> getProperties();

    void setAdmin(Admin admin);

    void afterPropertiesSet() throws Exception;

    void destroy() throws Exception;
}
