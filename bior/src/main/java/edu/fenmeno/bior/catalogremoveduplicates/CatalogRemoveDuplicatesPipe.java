/*
 * Removes duplicate catalog rows from a stream of History lines. A duplicate has the same
 * chromosome, start and end as an earlier row in the same run of consecutive rows, and equal
 * values under every configured top-level key of the JSON in the fourth column. processNextStart
 * reads rows into a buffer that holds one coordinate set, adding a row only if no buffered row
 * matches it, and then hands the buffered rows out one per call. A row that ends a run, because it
 * has new coordinates or falls in a region to skip, is held in mLastLine and starts the next
 * buffer. Blank or malformed rows are reported on stderr and dropped.
 */
package edu.fenmeno.bior.catalogremoveduplicates;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.tinkerpop.pipes.AbstractPipe;

import edu.fenmeno.pipes.history.History;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

public class CatalogRemoveDuplicatesPipe extends AbstractPipe<History, History>
{
    List<String> mJsonPathsToCompareForDuplicates = new ArrayList<String>();
    boolean  mIsMatchOnAnyArrayElements = false;
    List<String> mRegionsToSkip = new ArrayList<String>();
    /**
     * All rows here share the coordinates of the first row, because filling stops at the first row
     * whose coordinates differ.
     */
    private List<History>  mLinesWithSameCoordsBuffer= new ArrayList<History>();
    /**
     * Holds a row that has been read but not yet placed, so the next call can start a new buffer
     * with it.
     */
    private History  mLastLine = null;
    private long     mLineNum = 0;

    public CatalogRemoveDuplicatesPipe(List<String> jsonPathsToCompare, boolean isCompareAnyInSubset,
       List<String> regionsToSkip)
    {
       mJsonPathsToCompareForDuplicates = jsonPathsToCompare;
       mIsMatchOnAnyArrayElements       = isCompareAnyInSubset;
       mRegionsToSkip                   = regionsToSkip;
    }

    /**
     * Returns the next line, skipping lines at the same coordinates that match an earlier line on the
     * compared json keys.  Lines in regions to skip are passed through without checking.
     */
    @Override
    protected History processNextStart()
    throws NoSuchElementException
    {
       try
       {
          // The stream ends only when the input, the buffer and the held row are all exhausted.
          if (!starts.hasNext() && mLinesWithSameCoordsBuffer.size() == 0 && mLastLine == null)
             throw new NoSuchElementException();

          // If there is data to return, return it! :)
          if (mLinesWithSameCoordsBuffer.size() > 0)
          {
             return mLinesWithSameCoordsBuffer.remove(0);
          }

          // The line held back from the previous call starts the new buffer.
          if (mLastLine != null)
          {
             // The buffer is empty here, so the held row goes in first with no duplicate or format
             // check.
             mLinesWithSameCoordsBuffer.add(mLastLine);
             mLastLine = null;
          }

          // Otherwise try to fill the buffer
          while(starts.hasNext())
          {
             mLineNum++;
             mLastLine = starts.next();

             // A blank line is warned about and skipped before its coordinates are read
             if (isBlankLine(mLastLine))
             {
                addLineToBuffer(mLastLine);
                mLastLine = null;
                continue;
             }

             // The row is held rather than checked, so it starts the next buffer and is never
             // compared against the rows read before it.
             if (isRegionToSkip(mLastLine))
             {
                break;
             }

             // If this line doesn't belong with the buffered lines' coordinates, stop filling
             if (mLinesWithSameCoordsBuffer.size() > 0)
             {
                if (!isSameRegionAsBuffer(mLastLine))
                {
                   break;
                }
             }
             // Only add individual entries to the buffer for processing if this is a unique entry (ie exclusives only)
             if (!isAMatchAlreadyInBuffer(mLastLine))
             {
                addLineToBuffer(mLastLine);
             }
             // This line has been handled, so don't hold it for the next call
             mLastLine = null;
          }

          if (mLinesWithSameCoordsBuffer.size() > 0)
          {
             return mLinesWithSameCoordsBuffer.remove(0);
          }

          // Otherwise recurse
          return processNextStart();
       }
       catch (NoSuchElementException e)
       {
          throw e;
       }
       catch (NumberFormatException e)
       {
          // Thrown by Long.parseLong in isRegionToSkip when the second or third column is not a
          // whole number. It ends the pipe instead of skipping the row.
          String errMsg = "Bad number format: " + e.getMessage() + "   Verify that the catalog has four columns, and that the first three are chromosome, startPosition, endPosition";
          System.err.println(errMsg);
          throw new NoSuchElementException(errMsg);
       }
       catch (Exception e)
       {
          System.err.println(e.getMessage());
          throw new NoSuchElementException(e.getMessage());
       }
    }

    private boolean isSameRegionAsBuffer(History line)
    {
       if (mLinesWithSameCoordsBuffer.size() == 0)
          return false;
       return isLinesAtSameCoords(line, mLinesWithSameCoordsBuffer.get(0));
    }

    private boolean isRegionToSkip(History line)
    {
       String chrom = line.get(0);
       long start = Long.parseLong(line.get(1));
       long end = Long.parseLong(line.get(2));

       for (String region : mRegionsToSkip)
       {
          // "chr1:100-200" splits into chr1, 100 and 200. A bare "chrX" covers positions 0 to
          // Long.MAX_VALUE on that chromosome.
          String[] parts = region.split(":|-");
          String regionChrom = parts[0];
          long regionStart = 0;
          long regionEnd = Long.MAX_VALUE;
          if (parts.length > 1)
             regionStart = Long.parseLong(parts[1]);
          if (parts.length > 2)
             regionEnd = Long.parseLong(parts[2]);

          // This is an overlap test, not containment. Example: a row spanning 150 to 250 and a
          // region spanning 100 to 200 overlap, since 250 >= 100 and 150 <= 200.
          boolean isBeforeRegion = end < regionStart;
          boolean isAfterRegion = start > regionEnd;
          boolean isWithinRegion = chrom.equalsIgnoreCase(regionChrom) && ! isBeforeRegion && ! isAfterRegion;
          if (isWithinRegion)
          {
             return true;
          }
       }
       return false;
    }

    private boolean isLinesAtSameCoords(History line1, History line2)
    {
       boolean isSameChrom = line1.get(0).equalsIgnoreCase(line2.get(0));
       // Positions are compared as text, so "100" and "0100" count as different coordinates.
       boolean isSameMinBp = line1.get(1).equals(line2.get(1));
       boolean isSameMaxBp = line1.get(2).equals(line2.get(2));
       return isSameChrom && isSameMinBp && isSameMaxBp;
   }

    private boolean isBlankLine(History line)
    {
       return line.size() == 1 && line.get(0).trim().length() == 0;
    }

    private void addLineToBuffer(History line)
    {
       if (line == null || isBlankLine(line))
       {
          System.err.println("Warning: empty line encountered at line "+mLineNum);
       }
       else if (line.size() < 4 || ! line.get(line.size() - 1).startsWith("{") && ! line.get(line.size() - 1).endsWith("}"))
       {
          System.err.println("ERROR:  Catalog line should contain JSON as the last column.  Line #"+mLineNum);
       }
       else
       {
          mLinesWithSameCoordsBuffer.add(line);
       }
    }

    private boolean isAMatchAlreadyInBuffer(History lineToChk)
    throws Exception
    {
       for (int i=0; i < mLinesWithSameCoordsBuffer.size(); i++)
       {
          History lineInBuffer = mLinesWithSameCoordsBuffer.get(i);

          if (isLinesAtSameCoords(lineToChk, lineInBuffer))
          {
             if (isMatchOnJsonKeys(lineToChk, lineInBuffer))
             {
                return true;
             }
          }
       }
       return false;
    }

    private boolean isMatchOnJsonKeys(History line1, History line2)
    throws JsonProcessingException, IOException
    {
       ObjectMapper mapper = new ObjectMapper();

       int JSON_COL_INDEX = 3 ;
       JsonNode tree1 = mapper.readTree(line1.get(JSON_COL_INDEX));
       JsonNode tree2 = mapper.readTree(line2.get(JSON_COL_INDEX));

       for (String jsonPath : mJsonPathsToCompareForDuplicates)
       {
          // get looks up a top-level field name, not a nested path, and yields null when the key
          // is absent. With no keys configured, every pair of rows matches.
          JsonNode val1 = tree1.get(jsonPath);
          JsonNode val2 = tree2.get(jsonPath);
          if (! isJsonNodesEqual(val1, val2))
          {
             return false;
          }
       }

       return true;
    }

    private boolean isJsonNodesEqual(JsonNode val1, JsonNode val2)
    {
       // A key missing from both rows counts as equal, while a key missing from only one does not.
       if (val1 == null)
          return val2 == null;

       // In any-element mode, two arrays match if they share any element. For example, [1,2] and
       // [2,3] match on 2, but two empty arrays never match.
       if (mIsMatchOnAnyArrayElements && val1.isArray() && val2 != null && val2.isArray())
       {
          ArrayNode array1 = (ArrayNode) val1;
          ArrayNode array2 = (ArrayNode) val2;
          for (int i=0; i < array1.size(); i++)
          {
             for (int j=0; j < array2.size(); j++)
             {
                if (array1.get(i).equals(array2.get(j)))
                {
                   return true;
                }
             }
          }
          return false;
       }
       else
       {
          return val1.equals(val2);
       }
    }

}
