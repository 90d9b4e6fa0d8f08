/*
 * Holds one @Flag annotation plus mutable data filled in later: a display tag, the element or
 * parameter type, whether the option is a list, and a string value.
 */
package com.valvarel.cli.flags.model;

import com.valvarel.cli.flags.Flag;

/**
 * A {@link Flag} object with extra metadata cached in local fields.
 */
public class FlaggedOption {
  private final Flag flag;
  private String displayTag;
  private String value;
  private boolean isList;
  private Class<?> type;

  public FlaggedOption(Flag flag) {
    this.flag = flag;
    // The display tag starts as the raw tag. Configuration replaces it with Class.tag for static
    // flags of non-main classes.
    displayTag = flag.tag();
  }

  /**
   * An option has no children, so the boolean returned by visit has no effect.
   */
  public void accept(ModelVisitor v) {
    v.visit(this);
    v.endVisit(this);
  }

  public String getDisplayTag() {
    return displayTag;
  }

  public Flag getFlag() {
    return flag;
  }

  public Class<?> getType() {
    return type;
  }

  public String getValue() {
    return value;
  }

  public boolean isList() {
    return isList;
  }

  public void setDisplayTag(String displayTag) {
    this.displayTag = displayTag;
  }

  public void setList(boolean isList) {
    this.isList = isList;
  }

  public void setType(Class<?> type) {
    this.type = type;
  }

  public void setValue(String value) {
    this.value = value;
  }
}
