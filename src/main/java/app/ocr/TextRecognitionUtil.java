/*
 * Reads driver licence text found by ML Kit text recognition and turns it into labelled form
 * values, guided by JSON templates kept as one string in the "APP" preferences.
 * saveTextRecognitionInfo stores that JSON and getOptionsForDriverLicence parses it again on each
 * call, so both lookups return null until something has been saved. findLicenceType matches
 * keywords inside percentage-based screen regions to pick a template type.
 * extractDriverLicenceData then uses that type's field list to choose blocks by region, line
 * layout and vertical order, and cleans the values with a regex and date checks. applyImageFilter
 * can contrast-adjust a bitmap before recognition, and displayResultsDialog asks the user to
 * confirm the extracted map.
 */
package app.ocr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;

import au.com.telvito.App;

import app.util.AppUtils;

import applock.ActionDialogClickListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import app.callbacks.DialogActionListener;

import com.google.mlkit.vision.text.Text;

/**
 * Holds only static helpers; the shared state they rely on is the template string in the "APP"
 * preferences.
 */
public final class TextRecognitionUtil {
    /**
     * Applies the android entries of the filter list in list order, each one reading the previous
     * output, and returns null when no filter ran so the caller can keep its own bitmap. The input
     * bitmap is only read; each contrast filter writes a new bitmap. "createContrast" is the only
     * filter name acted on; other names are skipped.
     */
    public static Bitmap applyImageFilter(Bitmap bitmap, JSONArray imgFilters) {
        // An empty or missing list returns null, not the input bitmap.
        if(imgFilters == null || imgFilters.length() < 1)
            return null;

        Bitmap newBmp = bitmap;
        boolean hasBmpChanged = false;
        for(int i=0; i<imgFilters.length(); i++) {
            JSONObject imgFilter = AppUtils.getJSONObjectAt(imgFilters, i);
            if(imgFilter == null)
                continue;

            if(!AppUtils.optString(imgFilter, "platform").equalsIgnoreCase("android"))
                continue;

            // createContrast
            String filterName = AppUtils.optString(imgFilter, "name");
            if(filterName.equalsIgnoreCase("createContrast")) {
                // A missing or non-integer "value" leaves contrast at 0. That gives a factor of 1,
                // an unchanged copy, and the bitmap is still reported as changed.
                int contrastValue = 0;
                try {
                    contrastValue = imgFilter.getInt("value");
                } catch(Exception e){}

                double contrast = contrastValue;
                int w = newBmp.getWidth();
                int h = newBmp.getHeight();
                Bitmap bmp = Bitmap.createBitmap(w, h, newBmp.getConfig());

                // The factor is ((value + 100) / 100) squared: 50 gives 2.25, 0 gives 1, -50 gives
                // 0.25, and -100 gives 0, which turns every channel to 127.
                double factor = Math.pow((contrast+100)/100, 2);
                for(int x=0; x<w; x++)
                    for(int y=0; y<h; y++) {
                        int color = newBmp.getPixel(x, y);

                        int A = Color.alpha(color);
                        // Each channel is scaled to 0..1, centred on 0.5, multiplied by the factor
                        // and scaled back, then truncated and clamped. With factor 2.25, red 100
                        // becomes 65 and red 200 becomes 290, which is clamped to 255.
                        int R = (int) (((((Color.red(color)/255.0)-0.5) * factor + 0.5)*255.0));
                        if (R < 0) {
                            R = 0;
                        } else if (R > 255) {
                            R = 255;
                        }

                        int G = (int) (((((Color.green(color)/255.0)-0.5) * factor + 0.5)*255.0));
                        if (G < 0) {
                            G = 0;
                        } else if (G > 255) {
                            G = 255;
                        }

                        int B = (int) (((((Color.blue(color)/255.0)-0.5) * factor + 0.5)*255.0));
                        if (B < 0) {
                            B = 0;
                        } else if (B > 255) {
                            B = 255;
                        }

                        // Alpha is copied unchanged; only the colour channels are stretched.
                        bmp.setPixel(x, y, Color.argb(A, R, G, B));
                    }
                Log.d("TextRecognitionUtil", String.format("applyImageFilter -> %s(%d)", filterName, contrastValue));
                // The next filter in the list reads this result, so repeated contrast filters
                // compound.
                newBmp = bmp;
                hasBmpChanged = true;
            }


        }

        // Null means that no android filter named createContrast was present.
        return hasBmpChanged?newBmp:null;
    }

    /**
     * Walks the front or back templates in stored order, and each template's keywords in order. It
     * returns the template's "type" for the first keyword found, case-insensitively, in a line of
     * a block whose box fits that keyword's region. Templates earlier in the array therefore win
     * ties. It returns null when there is no result, no stored templates or no match.
     */
    public static String findLicenceType(Text txtResult, boolean isFront, int phWidth, int phHeight) {
        if(txtResult == null)
            return null;

        JSONArray options = getOptionsForDriverLicence(isFront);
        if(options == null)
            return null;

        for(int i=0; i<options.length(); i++) {
            JSONObject o = AppUtils.getJSONObjectAt(options, i);
            if(o == null)
                continue;

            JSONArray keywords = AppUtils.optJSONArray(o, "keywords");
            if(keywords != null) {
                for(int j=0; j<keywords.length(); j++) {
                    JSONObject oo = AppUtils.getJSONObjectAt(keywords, j);
                    if(oo == null)
                        continue;

                    String lblKeyword = AppUtils.optString(oo, "keyword");

                    // Region bounds are percentages of the preview size. With phWidth 1000,
                    // leftMin 10 becomes 100 px.
                    float phWidthPercent = phWidth / 100.0f;
                    float phHeightPercent = phHeight / 100.0f;

                    // A bound that is missing or not an integer stays -1. Scaled by a positive
                    // size it stays negative, which isInPosition treats as no limit on that edge.
                    float leftMin = -1;//Left: Where does start.
                    try {
                        leftMin = oo.getInt("leftMin");
                    } catch (Exception e){}
                    leftMin *= phWidthPercent;

                    float leftMax = -1;//Left: Where does end.
                    try {
                        leftMax = oo.getInt("leftMax");
                    } catch (Exception e){}
                    leftMax *= phWidthPercent;

                    float topMin = -1;//Top: Where does start.
                    try {
                        topMin = oo.getInt("topMin");
                    } catch (Exception e){}
                    topMin *= phHeightPercent;

                    float topMax = -1;//Top: Where does end.
                    try {
                        topMax = oo.getInt("topMax");
                    } catch (Exception e){}
                    topMax *= phHeightPercent;

                    float rightMin = -1;//Right: Where does start.
                    try {
                        rightMin = oo.getInt("rightMin");
                    } catch (Exception e){}
                    rightMin *= phWidthPercent;

                    float rightMax = -1;//Right: Where does end.
                    try {
                        rightMax = oo.getInt("rightMax");
                    } catch (Exception e){}
                    rightMax *= phWidthPercent;

                    float bottomMin = -1;//Bottom: Where does start.
                    try {
                        bottomMin = oo.getInt("bottomMin");
                    } catch (Exception e){}
                    bottomMin *= phHeightPercent;

                    float bottomMax = -1;//Bottom: Where does end.
                    try {
                        bottomMax = oo.getInt("bottomMax");
                    } catch (Exception e){}
                    bottomMax *= phHeightPercent;

    //                .......................................................
    //                . (leftMin,topMin)                                    .
    //                .      ^                                              .
    //                .      :   (leftMax, topMax)                           .
    //                .      :     ^                                        .
    //                .    ___%_____%_____                                  .
    //                .    |              |                                 .
    //                .    |              |                                 .
    //                .    %              %                                 .
    //                .    |              |                                 .
    //                .    ----------------                                 .
    //                .               <::::> (rightMin,bottomMin)           .
    //                .                        > (rightMax, bottomMax)      .
    //                ......................................................

                    Log.d("TextRecognitionUtil", "++++++++++++++++++++++++++++++++++++Searching for "+lblKeyword);
                    // Blocks are read again for every keyword, so one keyword is checked against
                    // every block before the next keyword is tried.
                    List<Text.TextBlock> allBlocks = Collections.unmodifiableList(txtResult.getTextBlocks());
                    for(Text.TextBlock b : allBlocks) {
                        Rect r = b.getBoundingBox();
                        Log.d("TextRecognitionUtil", "--------------------block: "+b.getText()+"     in: " + rectToString(r));

                        // Blocks without a bounding box are never considered.
                        if(r != null && isInPosition(r, leftMin, leftMax, topMin, topMax, rightMin, rightMax, bottomMin, bottomMax)) {
                            // match keyword with lines of block
                            List<Text.Line> blockLines;
                            // The lines are read while holding the block's monitor, so this read
                            // cannot interleave with other code that locks the same block.
                            synchronized (b) {
                                blockLines = b.getLines();
                            }
                            for (Text.Line line : blockLines) {
                                Log.d("TextRecognitionUtil", "-------line: "+line.getText()+" >>> "+rectToString(line.getBoundingBox()));

                                // A case-insensitive substring test, so "LICENCE" matches a line
                                // reading "Driver Licence NSW". The first hit ends the whole
                                // search.
                                if (line.getText().toLowerCase().contains(lblKeyword.toLowerCase()))
                                    return AppUtils.optString(o, "type");
                            }
                        }
                    }// end of blocks
                }
            }
        }

        return null;
    }

    /**
     * Builds a message with one "title: text" line per entry, in the map's iteration order, and
     * shows a Proceed/Cancel dialog. Both buttons route to the same callback through different
     * listener wrappers. Null or empty data shows nothing.
     */
    public static void displayResultsDialog(Context context, Map<String, Object> data, DialogInterface.OnClickListener callback) {
        if (data == null || data.isEmpty()) {
            Log.d("TextRecognitionUtil", "displayResultsDialog-> invalid data");
            return;
        }

        String msg = "Do you want to fill the form with detected details as below?\n";
        for (String key : data.keySet()) {
            // Each value must be a Map, as extractDriverLicenceData produces. A value of another
            // type throws here, outside the try. A null value fails inside the try and is logged
            // and skipped.
            Map<String, Object> cellValue = (Map<String, Object>) data.get(key);
            try {
                msg = String.format("%s\n%s: %s", msg, cellValue.get("title"), cellValue.get("text"));
            } catch (Exception e) {
                Log.d("TextRecognitionUtil", "displayResultsDialog error: " + e.getLocalizedMessage());
            }
        }

        AppUtils.createTwoButtonDialog(context,
                    "Fill driver details",
                    msg,
                    "Proceed",
                    new DialogActionListener(callback, 7),
                    "Cancel",
                    new ActionDialogClickListener(callback, 6))
                .show();
    }

    /**
     * Returns a map from each fieldName to {id, title, frame, text}, built in two passes over the
     * type's "fields". The first pass picks one block per field, in array order. The second pass
     * runs the regex and validation and removes entries that end up empty or invalid. It returns
     * null for a null input, an unknown type or a type with no fields array.
     */
    public static ConcurrentHashMap extractDriverLicenceData(Text txtResult, String licenceType, boolean isFront, int phWidth, int phHeight) {
        if(txtResult == null || licenceType == null)
            return null;

        // find type
        JSONObject foundType = findOptionByType(licenceType, isFront);
        if(foundType == null)
            return null;

        // A ConcurrentHashMap iterator is weakly consistent, so the second pass can remove entries
        // while iterating over keySet without a ConcurrentModificationException.
        ConcurrentHashMap result = new ConcurrentHashMap();

        JSONArray fields = AppUtils.optJSONArray(foundType, "fields");
        if(fields == null)
            return null;

        for(int i=0; i<fields.length(); i++) {
            JSONObject oo = AppUtils.getJSONObjectAt(fields, i);
            // params
            int fieldId = -1;
            try {
                fieldId  = oo.getInt("id");
            } catch (Exception e){}
            String fieldName = AppUtils.optString(oo, "fieldName");
            String textType = AppUtils.optString(oo, "textType");
            String keyword = AppUtils.optString(oo, "keyword");
            // Line numbers are 1-based within a block; -1 means absent.
            int keywordLineNumber = -1;
            try {
                keywordLineNumber  = oo.getInt("keywordLineNumber");
            } catch (Exception e){}

            int valueLineNumber = -1;
            try {
                valueLineNumber  = oo.getInt("valueLineNumber");
            } catch (Exception e){}

            // A comma-separated list of fieldNames, for example "surname,givenNames". It is
            // resolved against result, so only fields earlier in the array can be referenced.
            String inBelowOf = AppUtils.optString(oo, "inBelowOf");
            String[] inBelowOfList = null;
            if (!inBelowOf.isEmpty()) {
                if (inBelowOf.contains(","))
                    inBelowOfList = inBelowOf.split(",");
                else
                    inBelowOfList = new String[]{inBelowOf};
            }

            // find field area
            Log.d("TextRecognitionUtil", "+++++++++++++++++++++++++++++++++++++++++++++++++++++++Scan for " + fieldName + " {id:" + fieldId + "}");

            // found
            Map<String, Object> cellData = null;

            // positions
            float phWidthPercent = phWidth / 100.0f;
            // Same percentage-to-pixel conversion as in findLicenceType; a negative bound means no
            // limit.
            float phHeightPercent = phHeight / 100.0f;

            float leftMin = -1;//Left: Where does start.
            try {
                leftMin = oo.getInt("leftMin");
            } catch (Exception e) {
            }
            leftMin *= phWidthPercent;

            float leftMax = -1;//Left: Where does end.
            try {
                leftMax = oo.getInt("leftMax");
            } catch (Exception e) {
            }
            leftMax *= phWidthPercent;

            float topMin = -1;//Top: Where does start.
            try {
                topMin = oo.getInt("topMin");
            } catch (Exception e) {
            }
            topMin *= phHeightPercent;

            float topMax = -1;//Top: Where does end.
            try {
                topMax = oo.getInt("topMax");
            } catch (Exception e) {
            }
            topMax *= phHeightPercent;

            float rightMin = -1;//Right: Where does start.
            try {
                rightMin = oo.getInt("rightMin");
            } catch (Exception e) {
            }
            rightMin *= phWidthPercent;

            float rightMax = -1;//Right: Where does end.
            try {
                rightMax = oo.getInt("rightMax");
            } catch (Exception e) {
            }
            rightMax *= phWidthPercent;

            float bottomMin = -1;//Bottom: Where does start.
            try {
                bottomMin = oo.getInt("bottomMin");
            } catch (Exception e) {
            }
            bottomMin *= phHeightPercent;

            float bottomMax = -1;//Bottom: Where does end.
            try {
                bottomMax = oo.getInt("bottomMax");
            } catch (Exception e) {
            }
            bottomMax *= phHeightPercent;

            //                .......................................................
            //                . (leftMin,topMin)                                    .
            //                .      ^                                              .
            //                .      :   (leftMax, topMax)                           .
            //                .      :     ^                                        .
            //                .    ___%_____%_____                                  .
            //                .    |              |                                 .
            //                .    |              |                                 .
            //                .    %              %                                 .
            //                .    |              |                                 .
            //                .    ----------------                                 .
            //                .               <::::> (rightMin,bottomMin)           .
            //                .                        > (rightMax, bottomMax)      .
            //                ......................................................

            List<Text.TextBlock> allBlocks = Collections.unmodifiableList(txtResult.getTextBlocks());
            // Blocks are tried in recognition order, and the first one passing every check below
            // is taken (break).
            for (Text.TextBlock b : allBlocks) {
                Rect r = b.getBoundingBox();
                Log.d("TextRecognitionUtil", String.format("--------------------block: %s     in: %s", b.getText(), rectToString(r)));

                List<Text.Line> blockLines;
                synchronized (b) {
                    blockLines = b.getLines();
                }
                int blkLineCount = blockLines.size();
                // && binds tighter than ||. A "block" field needs at least two lines, a "line"
                // field at most one, and any other textType accepts any count.
                if(textType.equalsIgnoreCase("block") && blkLineCount < 2
                    || textType.equalsIgnoreCase("line") && blkLineCount > 1) {
                    Log.d("TextRecognitionUtil", String.format("block has %d lines but textType is %s", blkLineCount, textType));
                    continue;
                }

                // A block with fewer lines than a referenced line number cannot hold the field. A
                // value of -1 always passes this check.
                if(keywordLineNumber > blkLineCount || valueLineNumber > blkLineCount) {
                    Log.d("TextRecognitionUtil", String.format("keywordLineNumber or valueLineNumber not match to the lines count. block.lines.count: %d keywordLineNumber: %d valueLine: %d", blkLineCount, keywordLineNumber, valueLineNumber));
                    continue;
                }

                // Checked after the line tests, so blocks without a box are skipped only here.
                if (r == null) {
                    continue;
                }

                if(isInPosition(r, leftMin, leftMax, topMin, topMax, rightMin, rightMax, bottomMin, bottomMax)) {
                    // match keyword with lines of block
                    if(keywordLineNumber > 0) {
                        Text.Line keywordLine = blockLines.get(keywordLineNumber-1);

                        // An empty keyword skips the text test, so only the line count and region
                        // apply.
                        if (keyword != null && !keyword.isEmpty() && !keywordLine.getText().toLowerCase().contains(keyword.toLowerCase())) {
                            Log.d("TextRecognitionUtil", "keyword: NotFound.");
                            continue;
                        }
                    }

                        // check inBelowOf
                        boolean isInBelowOf = true;
                        if (inBelowOfList != null && inBelowOfList.length > 0) {
                            isInBelowOf = false;
                            for (String inBelowOfFieldName : inBelowOfList) {
                                if (isInBelowOf == false) {
                                    inBelowOfFieldName = inBelowOfFieldName.trim();
                                    // check block is in below of field
                                    if (inBelowOfFieldName != null && !inBelowOfFieldName.isEmpty()) {
                                        // check if field is extracted
                                        try {
                                            // Looks up a field already stored in this pass. A
                                            // listed field that was not extracted counts as not
                                            // below.
                                            Map<String, Object> bellowField = (Map<String, Object>) result.get(inBelowOfFieldName);
                                            if (bellowField != null) {
                                                // check y position of b.frame is below of bellowField
                                                Rect bellowFieldFrame = (Rect) bellowField.get("frame");
                                                // "Below" means the block's top is strictly greater
                                                // than the earlier field's bottom. With an earlier
                                                // frame at top 100 and height 40, the block must
                                                // start at y 141 or more.
                                                boolean isBlockInBelowOf = b.getBoundingBox().top > (bellowFieldFrame.top + bellowFieldFrame.height());

                                                Log.d("TextRecognitionUtil", String.format("inBelowOf %s: %s", inBelowOfFieldName, isBlockInBelowOf ? "True" : "False"));

                                                isInBelowOf = isBlockInBelowOf;
                                            } else {
                                                Log.d("TextRecognitionUtil", String.format("inBelowOf %s: False {field not found}", inBelowOfFieldName));
                                            }
                                        } catch (Exception e) {
                                            Log.d("TextRecognitionUtil", "isBlockInBelowOf error: " + e.getLocalizedMessage());
                                            Log.d("TextRecognitionUtil", String.format("inBelowOf %s: False", inBelowOfFieldName));
                                        }

                                    }
                                }
                            }
                        }

                        if (isInBelowOf == false) {
                            continue;
                        }

                        // extract value
                        Log.d("TextRecognitionUtil", "FOUND!");

                        String txtValue = "";
                        if(valueLineNumber == -1) {
                            for(int v=0; v<blkLineCount; v++) {
                                if(v != keywordLineNumber - 1) {
                                    txtValue = String.format("%s\n%s", txtValue, blockLines.get(v).getText().trim());
                                }
                            }
                        }
                        else {
                            // A single-line block yields its only line, whatever valueLineNumber
                            // says.
                            if (blkLineCount > 1) {
                                txtValue = blockLines.get(valueLineNumber - 1).getText().trim();
                            } else {
                                txtValue = blockLines.get(0).getText().trim();
                            }
                        }

                        cellData = new HashMap<>();
                        cellData.put("id", fieldId);

                        cellData.put("title", AppUtils.optString(oo, "fieldTitle"));
                        // The frame is kept so that later inBelowOf checks can compare positions.
                        cellData.put("frame", b.getBoundingBox());
                        cellData.put("text", txtValue.trim());

                        break;
                    }

            }//end of blocks

            // A null cellData means no block qualified, so the field stays out of the result.
            if (cellData != null) {
                // manage duplicate fields
                String fName = AppUtils.optString(oo, "fieldName");

                Map<String, Object> prevField = (Map<String, Object>) result.get(fName);
                String duplicateCollectMode = AppUtils.optString(oo, "duplicateCollectMode");
                // Several field entries may share a fieldName. In "combined" mode the new text is
                // appended to the earlier one with a space, so "JOHN" then "SMITH" becomes "JOHN
                // SMITH". In any other mode the later entry replaces the earlier one. The stored
                // id is the later entry's id.
                if (prevField != null && !duplicateCollectMode.isEmpty() && duplicateCollectMode.equalsIgnoreCase("combined")) {
                    try {
                        String v1 = (String) prevField.get("text");
                        String v2 = (String) cellData.get("text");
                        cellData.put("text", String.format("%s %s", v1, v2));
                    } catch (Exception e) {
                        Log.d("TextRecognitionUtil", "extractDriverLicenceData error (cannot combine texts) : " + e.getLocalizedMessage());
                    }
                }

                // Entries without a fieldName are dropped even when a block was found.
                if (fName != null && !fName.isEmpty())
                    result.put(fName, cellData);
            }
        }// end of fields


        // regex and validation
        for (Object kObj : result.keySet()) {
            // Second pass: each surviving entry is located again in the field array by its id.
            String key = (String) kObj;
            Log.d("TextRecognitionUtil", String.format("--------------------------------regex and validation on: %s", key));

            Map<String, Object> cellData = (Map<String, Object>) result.get(key);
            // The first definition with the same id supplies the regex and validation settings. If
            // none matches, targetField stays null.
            int fieldId = (int) cellData.get("id");

            // get field
            JSONObject targetField = null;
            for (int i=0; i<fields.length(); i++) {
                JSONObject f = AppUtils.getJSONObjectAt(fields, i);

                int fId = -1;
                try {
                    fId  = f.getInt("id");
                } catch (Exception e){}

                if (fieldId == fId) {
                    targetField = f;
                    break;
                }
            }


            // Text that is empty after trimming is dropped before any regex runs.
            String cellValue = (String) cellData.get("text");
            if (cellValue == null || cellValue.isEmpty()) {
                Log.d("TextRecognitionUtil", String.format("content is nil or empty. Deleting item: %s", key));
                result.remove(key);
                continue;
            }

            // regex
            String dataRegex = AppUtils.optString(targetField, "dataRegexAndroid");
            if (dataRegex != null && !dataRegex.isEmpty()) {
                // apply dataRegex
                Log.d("TextRecognitionUtil", String.format("Text before dataRegex: %s", cellValue));
                // Group 0 is the whole match unless the field names another group.
                int groupIndex = 0;
                try {
                    groupIndex = targetField.getInt("dataRegexGroupIndexAndroid");
                } catch (Exception e) {}
                cellValue = matchRegexGroup(groupIndex, cellValue, dataRegex);
                Log.d("TextRecognitionUtil", String.format("Text after dataRegex: %s", cellValue));
            }

            // validation
            boolean isValid = true;
            String validation = AppUtils.optString(targetField, "validation");
            if (validation != null && !validation.isEmpty()) {

                if (cellValue == null || cellValue.isEmpty()) {
                    isValid = false;
                    Log.d("TextRecognitionUtil", "extractDriverLicenceData error (validation & parse) : content is null or empty");
                } else {

                    try {
                        // "date" is the only validation handled here; any other validation value
                        // leaves isValid true.
                        if (validation.equalsIgnoreCase("date")) {
                            Date date = null;
                            // config dateFormat from json
                            JSONArray dateFormatsAndroid = AppUtils.optJSONArray(targetField, "dateFormatsAndroid");
                            // Formats are tried in order and the first that parses wins. With no
                            // formats configured, the date stays null and the field is dropped.
                            if (dateFormatsAndroid != null && dateFormatsAndroid.length() > 0) {
                                for (int j=0; j<dateFormatsAndroid.length(); j++) {
                                    JSONObject dfObj = AppUtils.getJSONObjectAt(dateFormatsAndroid, j);
                                    if(dfObj == null)
                                        continue;

                                    date = parseDate(cellValue, AppUtils.optString(dfObj, "format"));

                                    if (date != null)
                                        break;
                                }// end of dateFormats
                            }

                            isValid = date != null;

                            if (isValid) {
                                // Valid dates are normalised to day, short month name and
                                // four-digit year in English, whatever the input format
                                // was.
                                DateFormat df = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
                                // For example, "1990-03-05" read with "yyyy-MM-dd" is stored as
                                // "05 Mar 1990".
                                cellValue = df.format(date);
                            }

                        }
                    } catch (Exception e) {
                        isValid = false;
                        Log.d("TextRecognitionUtil", "extractDriverLicenceData error (validation & parse) : " + e.getLocalizedMessage());
                    }
                }

            }

            // Valid, non-empty values are written back; everything else is removed from the
            // result.
            if (isValid && cellValue != null && !cellValue.isEmpty()) {
                cellData.put("text", cellValue);
                result.put(key, cellData);
            } else {
                Log.d("TextRecognitionUtil", String.format("%s. Deleting item: %s", isValid?"content is empty or null":"isValid is False", key));
                result.remove(key);
            }


        }

        return result;
    }

    /**
     * Returns the first template whose "type" equals licenceType ignoring case, or null when
     * nothing is stored or nothing matches.
     */
    public static JSONObject findOptionByType(String licenceType, boolean isFront) {
        JSONArray options = getOptionsForDriverLicence(isFront);
        if(options == null || options.length() < 1)
            return null;

        for(int i=0; i<options.length(); i++) {
            JSONObject o = AppUtils.getJSONObjectAt(options, i);
            String typeName = AppUtils.optString(o, "type");
            if(typeName.equalsIgnoreCase(licenceType)) {
                return o;
            }
        }

        return null;
    }

    /** Keeps the licence templates that a login or profile answer carries, for the reader below. */
    public static void saveTextRecognitionInfo(JSONObject response) {
        // A response without a "textRecognitionInfo" object leaves the stored templates as they
        // were.
        JSONObject info = response == null ? null : response.optJSONObject("textRecognitionInfo");
        if (info != null) App.getPreferences("APP").edit().putString("SHARED_PREFERENCES_KEY_TEXT_RECOGNITION_INFO", info.toString()).apply();
    }

    /**
     * Parses the stored JSON again on every call and returns driverLicence.licenceFront or
     * licenceBack. It returns null when nothing is stored or either key is missing; the thrown
     * exception is logged.
     */
    public static JSONArray getOptionsForDriverLicence(boolean isFront) {
        SharedPreferences p = App.getPreferences("APP");
        String settings = p.getString("SHARED_PREFERENCES_KEY_TEXT_RECOGNITION_INFO", null);

        if(settings == null)
            return null;

        try {
            JSONObject txtProfile = new JSONObject(settings);

            JSONObject dl = txtProfile.getJSONObject("driverLicence");
            String key = isFront?"licenceFront":"licenceBack";
            return dl.getJSONArray(key);
        } catch(Exception e) {
            Log.d("TextRecognitionUtil", "getOptionsForDriverLicence error: "+e.getLocalizedMessage());
        }

        return null;
    }

    /**
     * First requires the whole input to match. If that gives nothing or an empty group, it takes
     * the first partial match instead. For "\\d{4}" on "Year 1990", matches() fails and find()
     * returns "1990". Empty input or regex gives null.
     */
    public static String matchRegexGroup(int groupIndex, String input, String regex) {
        if (input.isEmpty() || regex.isEmpty())
            return null;

        String result = null;
        // Compiled outside both try blocks, so an invalid pattern throws to the caller.
        Pattern patt = Pattern.compile(regex);

        try {
            Matcher m = patt.matcher(input);
            if (m.matches()) {
                // A group index beyond the pattern's groups throws here; the error is logged and
                // the find() step still runs.
                result = m.group(groupIndex);
            }
        } catch (Exception e) {
            Log.d("TextRecognitionUtil", "regex error: " + e.getLocalizedMessage());
        }

        if (result != null && !result.isEmpty())
            return result;

        try {
            Matcher m = patt.matcher(input);
            if (m.find())
                return m.group(groupIndex);
        } catch (Exception e) {
            Log.d("TextRecognitionUtil", "regex error: " + e.getLocalizedMessage());
        }

        return null;
    }

    /**
     * Each of the eight bounds is ignored when negative and otherwise compared inclusively with
     * the matching edge. With leftMin 100, leftMax 300 and all others -1, a box with left 150
     * passes and one with left 320 fails.
     */
    public static boolean isInPosition(Rect r, float leftMin, float leftMax, float topMin, float topMax, float rightMin, float rightMax, float bottomMin, float bottomMax) {
        int left = r.left;
        int top = r.top;
        int right = r.right;
        int bottom = r.bottom;

        if ((leftMin < 0 || left >= leftMin) && (leftMax < 0 || left <= leftMax)
            && (rightMin < 0 || right >= rightMin) && (rightMax < 0 || right <= rightMax)
            && (topMin < 0 || top >= topMin) && (topMax < 0 || top <= topMax)
            && (bottomMin < 0 || bottom >= bottomMin) && (bottomMax < 0 || bottom <= bottomMax))
        {
            Log.d("TextRecognitionUtil", "IN POSITION!");
            return true;
        }

        Log.d("TextRecognitionUtil", "not in position.");
        return false;
    }

    /**
     * Returns null for an empty format, for text that does not parse, and for a date 200 or more
     * whole years from today.
     */
    public static Date parseDate(String dateStr, String format) {
        if (format == null || format.isEmpty())
            return null;

        Date date = null;
        // A new SimpleDateFormat is built per call. It reads English month names and
        // is lenient by default. parse(String) reads from the start of the text and may ignore
        // trailing characters.
        DateFormat formatter = new SimpleDateFormat(format, Locale.ENGLISH);
        try {
            date = (Date) formatter.parse(dateStr);

            // reject dates 200 or more years away from today
            Calendar c1 = Calendar.getInstance(); // today
            Calendar c2 = Calendar.getInstance();
            c2.setTime(date);

            // The year gap is lowered by one when today's day of the year comes before the date's.
            // The variable named diffMonth holds that day-of-year difference. For example,
            // "05/03/90" read with "dd/MM/yyyy" gives year 90 literally, which is far past 200
            // years and is rejected.
            int diffYear = c1.get(Calendar.YEAR) - c2.get(Calendar.YEAR);
            int diffMonth = c1.get(Calendar.DAY_OF_YEAR) - c2.get(Calendar.DAY_OF_YEAR);
            if (diffMonth < 0) {
                diffYear--;
            }
            // Both directions are limited, so a misread year such as 2290 is rejected just as 90
            // is.
            if (diffYear >= 200 || diffYear <= -200)
                date = null;

        } catch (Exception e) {
            // A parse failure or a null dateStr ends here and yields null.
            date = null;
        }

        return date;
    }

    @SuppressLint("DefaultLocale")
    public static String rectToString(Rect r) {
        if(r == null)
            return "[NULL]";

        return String.format("left:%d top:%d right:%d bottom:%d", r.left, r.top, r.right, r.bottom);
    }

}
