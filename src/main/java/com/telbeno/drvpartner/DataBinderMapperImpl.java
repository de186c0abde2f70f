package com.telbeno.drvpartner;

import android.util.SparseIntArray;

import g.l.d;

import java.util.ArrayList;
import java.util.List;

/**
 * The Root Databinder Mapper class.
 *
 */
public class DataBinderMapperImpl extends d {
  static {
    new SparseIntArray(0);
  }

  /**
   * Default Constructor of Root Databinder Mapper which inherits Databinder Mapper.
   */
  public DataBinderMapperImpl() {
  }

  @Override
  public List<d> a() {
    // Sized for exactly one entry; the data binding base adapters mapper is the only mapper
    // returned.
    ArrayList<d> result = new ArrayList<d>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }
}
