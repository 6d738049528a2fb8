/*
 * Holds transactions as child nodes and regroups them into TransactionGrouping maps by security,
 * by calendar period or by account. buildTimeline puts transactions into period buckets through
 * DateUtils.iterateByPeriod, and groupBySecurity splits any grouping per security through a
 * SecuritiesResolver. TransactionGrouping keeps keys in insertion order, each mapped to a list of
 * transactions.
 */
package lib.drarivan.platform.portfolio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.config.ConfigGroup.BaseConfigGroup;
import app.model.Identifier;
import time.DateUtils;
import time.Periodicity;
import time.TimeUnit;
import lib.drarivan.datastructure.datatype.TimeType;
import lib.drarivan.platform.portfolio.Transaction.SecurityOwner;
import lib.drarivan.platform.portfolio.Transaction.Transfer;

public class TransactionCollection extends BaseConfigGroup {
   
   /**
    * Maps a transaction to the securities it involves; null or empty results and null elements are
    * skipped by groupBySecurity.
    */
   public interface SecuritiesResolver {
      
      Identifier[] resolveSecurities(Transaction t);
      
   }
   
   /**
    * points and transactions must be parallel arrays, and points are expected in date order, since
    * the first and last elements bound the range. No points gives an empty grouping.
    */
   public static TransactionGrouping buildTimeline(Periodicity frequency, Date[] points, final Transaction[] transactions) {
      final TransactionGrouping grouping = new TransactionGrouping();
      if(points.length == 0)
         return grouping;
      DateUtils.iterateByPeriod(points, points[0], points[points.length-1], frequency, new DateUtils.PeriodVisitor() {
         
         @Override
         public void visit(Date[] historicalDates, Date currentDate, int fromIndex, int toIndex) {
            // The index range is inclusive at both ends, and each transaction in it goes under the
            // date of the current period.
            for(int i = fromIndex; i <= toIndex; i++)
               grouping.add(currentDate, transactions[i]);
         }
      });
      return grouping;
   }
   
   /**
    * Returns security → TransactionGrouping, each keyed by the same dates as the input; a
    * transaction that resolves to several securities appears under each.
    */
   public static HashMap groupBySecurity(TransactionGrouping grouping, SecuritiesResolver resolver) {
      HashMap map = new HashMap();
      List dates = new ArrayList(grouping.entries.keySet());
      for(int i = 0; i < dates.size(); i++) {
         List stocks = (List) grouping.entries.get(dates.get(i));
         // A key whose group is null is skipped.
         if(stocks == null)
            continue;
         for(int j = 0; j < stocks.size(); j++) { 
            Identifier[] securities = resolver.resolveSecurities((Transaction) stocks.get(j));
            if(securities == null || securities.length == 0)
               continue;
            for(int k = 0; k < securities.length; k++) {
               if(securities[k] == null)
                  continue;
               TransactionGrouping g = (TransactionGrouping) map.get(securities[k]);
               if(g == null) {
                  g = new TransactionGrouping();
                  map.put(securities[k], g);
               }
               g.add(dates.get(i), (Transaction) stocks.get(j));
            }
         }
      }
      return map;
   }
   
   public static Date[] getDates(Transaction[] s) {
      // Parallel to the input: dates[i] is the date of s[i].
      Date[] dates = new Date[s.length];
      for(int i = 0; i < dates.length; i++)
         dates[i] = s[i].getDate();
      return dates;
   }
   
   public void addTransactions(Transaction... entry) {
      for(Transaction i : entry)
         super.addChild(i);
   }
   
   public int getTransactionCount() {
      return childCount();
   }
   
   public TransactionGrouping bucketMonthly(Identifier... accounts) {
      // Trades come sorted and are bucketed into one-month periods; a transaction matched twice by
      // getTransactionsFor stays twice.
      Transaction[] securityTrades = getTransactionsFor(true, accounts);
      Date[] dates = getDates(securityTrades);
      TransactionGrouping tsGroups = TransactionCollection.buildTimeline(new Periodicity(TimeUnit.Month, 1), dates, securityTrades);
      return tsGroups;
   }
   
   public TransactionGrouping groupTransactions(boolean isExclude, Identifier... securities) {
      TransactionGrouping result = new TransactionGrouping(); 
      // Sorted first, so each security's group lists its transactions in sorted order.
      Transaction[] stocks = getTransactions(true);
      for(int i = 0; i < stocks.length; i++)
         if(stocks[i] instanceof SecurityOwner) {
            // Transactions without a security are left out of every group.
            if(((SecurityOwner) stocks[i]).getSecurity() == null)
               continue;
            result.add(((SecurityOwner) stocks[i]).getSecurity(), stocks[i]);
         }
      // With no securities given, every group is kept. Otherwise the key set view is filtered,
      // which also removes entries from the map: retainAll keeps only the given securities,
      // removeAll drops them.
      if(securities.length != 0) {
         if(isExclude == false)
            result.entries.keySet().retainAll(Arrays.asList(securities));
         else result.entries.keySet().removeAll(Arrays.asList(securities));
      }
      return result;
   }
   
   public Transaction getTransaction(int idx) {
      return (Transaction) super.getChild(idx);
   }
   
   public Transaction[] getTransactions(boolean sort) {
      Transaction[] result = (Transaction[]) super.children.toArray(new Transaction[super.children.size()]);
      // Arrays.sort uses natural ordering, so every transaction must be Comparable or a
      // ClassCastException is thrown.
      if(sort) Arrays.sort(result);
      return result;
   }
   
   /**
    * Transactions whose source or destination is one of the accounts are returned. A transaction
    * is added once per matching end and per matching account, so it can appear more than once.
    */
   public Transaction[] getTransactionsFor(boolean sort, Identifier... account) {
      // No accounts means no filter: all transactions are returned.
      if(account.length == 0)
         return getTransactions(sort);
      List res = new ArrayList<>();
      for(int i = 0; i < childCount(); i++) {
         for(int j = 0; j < account.length; j++) {
            if(getTransaction(i) instanceof Transaction.SecurityAccessor && account[j].equals(((Transaction.SecurityAccessor) getTransaction(i)).getSource()))
               res.add(getTransaction(i));
            if(getTransaction(i) instanceof Transaction.SecurityAccessor && account[j].equals(((Transaction.SecurityAccessor) getTransaction(i)).getDestination()))
               res.add(getTransaction(i));
         }
      }
      Transaction[] result = (Transaction[]) res.toArray(new Transaction[res.size()]);
      if(sort) Arrays.sort(result);
      return result;
   }
   
   public void removeSecurities(Identifier... security) {
      for(Identifier s : security) {
         super.removeChildren(s);
      }
   }
   
   public TransactionCollection() {
      super("TRANSACTIONS");
   }
   
   @Override
   protected void clear() {
      super.clear();
   }
   
   
   
   
   
   /**
    * Ordered map from a key (date or security) to a list of transactions; LinkedHashMap keeps keys
    * in first-insertion order.
    */
   public static class TransactionGrouping {
      
      public Map entries = new LinkedHashMap();
      
      public List add(Object key, Transaction... item) {
         // The list is created on the first add for a key; adding zero items still creates an
         // empty group.
         List group = (List) entries.get(key);
         if(group == null) {
            group = new ArrayList();
            entries.put(key, group);
         }
         if(item.length == 1) group.add(item[0]);
         else group.addAll(Arrays.asList(item));
         return group;
      }
      
      public List getKeys() {
         return new ArrayList(entries.keySet());
      }
      
      public List getGroup(Object key) {
         List valueListGroup = (List) entries.get(key);
         // A missing key returns a fresh empty list that is not stored in the map.
         return valueListGroup == null ? new ArrayList() : valueListGroup;
      }
      
      public synchronized void sortGroups(boolean isReverse) {
         // Orders transactions by date through TimeType.compareDates, giving ascending order
         // within each group.
         Comparator c = new Comparator() {
            public int compareTransactions(Transaction stock1, Transaction stock2) {
               return TimeType.compareDates((stock1.getDate()), stock2.getDate());
            }
            @Override
            public int compare(Object o1, Object o2) {
               return compareTransactions((Transaction) o1, (Transaction) o2);
            }
         };
         for(Object entry : entries.keySet()) {
            List group = (List) entries.get(entry);
            // Collections.sort is stable, so transactions on the same date keep their relative
            // order before any reversal.
            Collections.sort(group, c);
            if(isReverse)
               Collections.reverse(group);
         }
      }

   }
   
}
