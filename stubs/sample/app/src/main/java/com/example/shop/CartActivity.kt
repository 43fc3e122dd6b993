package com.example.shop

import android.app.Activity
import android.os.Bundle

class CartActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
  }
}
