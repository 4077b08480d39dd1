/*
 * Holds one purchasable plan as public fields: its id, its name, its price kept as a string, and
 * duration and data-transfer amounts stored as longs.
 */
package com.talleren.fastlemon.android_fastlemon.Model;

public class Product {

    public String ProductId;
    public String Name;
    public String Price;
    public long DataTransfer;
    public long Duration;
    public Product(String name, String price, long duration, long dataTransfer, String productId) {
        Name = name;
        Price = price;
        Duration = duration;
        DataTransfer = dataTransfer;
        ProductId = productId;
    }
}
