package com.ibm.tspaces.server;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the file names that end with the given suffix.
 */
public class SuffixFilter implements FilenameFilter {
  private String _suffix;

  public SuffixFilter(String suffix_) {
    _suffix = suffix_;
  }

  /**
   * The match is case-sensitive, and the directory is not looked at.
   */
  public boolean accept(File dir, String name) {
    return name.endsWith(_suffix);
  }
}
