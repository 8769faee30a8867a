/*
 * Declares one final holder class per Android resource kind, such as anim, layout, string and xml,
 * all nested inside a final outer class. No class here declares a field, so outside code can only
 * use them as type names. Every constructor is private, so no instance of the outer class or of
 * any nested class can be created from outside.
 */
package com.quanevex.billing.googleplay;

/**
 * The App resources identifiers.
 */
public
final
class AppResources
   {
   /**
    * The private constructor keeps the outer class from being instantiated, so it only serves as a
    * namespace for the nested classes.
    */
   private
   AppResources()
      {
      }

   /**
    * Each nested class below follows the same pattern: public, static and final, with no fields
    * and an empty private constructor.
    */
   public static final
   class anim
      {
      private
      anim()
         {
         }
      }

   public static final
   class animator
      {
      private
      animator()
         {
         }
      }

   public static final
   class attr
      {
      private
      attr()
         {
         }
      }

   public static final
   class bool
      {
      private
      bool()
         {
         }
      }

   public static final
   class color
      {
      private
      color()
         {
         }
      }

   public static final
   class dimen
      {
      private
      dimen()
         {
         }
      }

   public static final
   class drawable
      {
      private
      drawable()
         {
         }
      }

   public static final
   class id
      {
      private
      id()
         {
         }
      }

   public static final
   class integer
      {
      private
      integer()
         {
         }
      }

   public static final
   class interpolator
      {
      private
      interpolator()
         {
         }
      }

   public static final
   class layout
      {
      private
      layout()
         {
         }
      }

   public static final
   class raw
      {
      private
      raw()
         {
         }
      }

   public static final
   class styleable
      {
      private
      styleable()
         {
         }
      }

   public static final
   class style
      {
      private
      style()
         {
         }
      }

   public static final
   class string
      {
      private
      string()
         {
         }
      }

   public static final
   class xml
      {
      private
      xml()
         {
         }
      }

   }
