package com.bridarix;

public interface Configuration {

    /**
     * Version number, as a string
     */
    String SERVER_VERSION = "%%PRODUCT_VERSION%%";
  
}
