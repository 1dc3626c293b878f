/*
 * Maps an engine type label to a new REST engine: JSON when the label is blank or names JSON, XML
 * when it names XML, and an exception for anything else.
 */
package com.garraren.custom.integration.rules;

import com.temenosconnect.rule.impl.json.CustomRESTWithJSONEngine;
import com.temenosconnect.rule.impl.xml.CustomRESTWithXMLEngine;

public class RESTEngineFactory
{
  public RESTEngineFactory()
  {
  }

  public static RESTEngine getRESTEngine(String p_type)
  {
    // Whitespace-only labels count as blank because the value is trimmed first.
    if ((p_type == null) || (p_type.trim().length()  == 0)) {
      return  new CustomRESTWithJSONEngine();
    }

    if ("REST with JSON".equals(p_type)) {
      return  new CustomRESTWithJSONEngine();
    }

    if ("REST with XML".equals(p_type)) {
      return  new CustomRESTWithXMLEngine();
    }

    throw  new  IllegalArgumentException("Unknown engine type: " + p_type);
  }
}
