/*
 * Plain holder for one lesson's titles, texts and folder/item numbers.
 */
package com.belveZa.parlonsFr;

public class Lesson {
  public int id;
  public String title_fr;
  public String title_en;

  public String text_fr;
  public String text_en;

  public int folder;
  public int item;
}
