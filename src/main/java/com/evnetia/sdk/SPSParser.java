/*
 * Decodes an H.264 sequence parameter set to find the picture width and height. Each constructor
 * ends by calling decode. decode walks the bit-level fields in order through u, uev and sev, which
 * all advance one shared bit cursor, pos, via getBit. Most fields are read only to move past them;
 * the macroblock counts and crop offsets become the dimensions. The byte-array constructor keeps
 * the caller's array, while the InputFrame constructor copies the frame's slice into its own
 * array.
 */
package com.evnetia.sdk;

public class SPSParser {

    private int pos = 0;
    private byte[] data = null;
    private long videoWidth = 0;
    private long videoHeight = 0;

    /**
     * Copies size bytes starting at the frame's offset, so later changes to the frame buffer do
     * not affect this parser.
     */
    public SPSParser(InputFrame input_frame){
        pos = 0;
        data = new byte[input_frame.size];
        System.arraycopy(input_frame.inp_frame, input_frame.offset, data, 0, input_frame.size);
        decode();
    }

    public SPSParser(byte[] sps_data){
        pos = 0;
        data = sps_data;
        decode();
    }

    public int getWidth() {return (int)videoWidth;}

    public int getHeight() {return (int)videoHeight;}

    /**
     * Expects data to begin at the one-byte NAL header with no start code before it, and stops
     * after reading vui_parameters_present_flag. Any exception, such as reading past the end of
     * data, is caught and logged. If that happens before the width and height are assigned, both
     * stay 0.
     */
    private void decode(){
        try {
            u(8); // NAL unit header
            long profile_idc        = u(8);
            u(1); // constraint_set0_flag
            u(1); // constraint_set1_flag
            u(1); // constraint_set2_flag
            u(1); // constraint_set3_flag
            u(4); // reserved_zero_4bits
            long level_idc            = u(8);
            long seq_parameter_set_id = uev();

            Logger.log_debug("Profile IDC = " +profile_idc + " level_idc = " + level_idc + " seq_parameter_set_id = " + seq_parameter_set_id);

            // Only these profile values carry chroma format, bit depth and scaling-matrix fields;
            // for others the parser goes straight to log2_max_frame_num_minus4.
            if (profile_idc == 100 || profile_idc == 110 ||
                    profile_idc == 122 || profile_idc == 244 || profile_idc == 44 ||
                    profile_idc ==  83 || profile_idc ==  86 || profile_idc == 118){
                Logger.log_info("IF INSIDE");
                long chroma_format_idc = uev(); // '1' => 4:2:0
                if (chroma_format_idc == 3) {
                    u(1); // residual_colour_transform_flag
                }
                uev(); // bit_depth_luma_minus8
                uev(); // bit_depth_chroma_minus8
                u(1); // qpprime_y_zero_transform_bypass_flag
                long seq_scaling_matrix_present_flag = u(1);
                if (seq_scaling_matrix_present_flag != 0){
                    // There are 8 list flags, or 12 when chroma_format_idc is 3; the first six
                    // lists hold 16 entries and the rest 64.
                    for (int i = 0; i < ((chroma_format_idc!=3)?8:12); i++){
                        long seq_scaling_list_present_flag = u(1);
                        if (seq_scaling_list_present_flag != 0) {
                            if (i < 6)
                                skip_scaling_list(16);
                            else
                                skip_scaling_list(64);
                        }
                    }
                }
            }
            uev(); // log2_max_frame_num_minus4
            long pict_order_cnt_type = uev();
            // Type 2 adds no fields, so neither branch runs for it.
            if(pict_order_cnt_type == 0){
                uev(); // log2_max_pic_order_cnt_lsb_minus4
            }
            else if (pict_order_cnt_type == 1){
                u(1); // delta_pic_order_always_zero_flag
                sev(); // offset_for_non_ref_pic
                sev(); // offset_for_top_to_bottom_field
                long num_ref_frames_in_pic_order_cnt_cycle = uev();
                for(int i = 0; i < num_ref_frames_in_pic_order_cnt_cycle; i++) {
                    sev(); // offset_for_ref_frame
                }
            }
            uev(); // num_ref_frames
            u(1); // gaps_in_frame_num_allowed_flag
            long pic_width_in_mbs_minus1 = uev();
            long pic_height_in_map_units_minus1 = uev();
            long frame_mbs_only_flag = u(1); // '1' => only progressive
            // The extra flag exists only for interlaced streams, where frame_mbs_only_flag is 0.
            if (frame_mbs_only_flag == 0)
                u(1); // mb_adaptive_frame_field_flag
            u(1); // direct_8x8_inference_flag
            long frame_cropping_flag = u(1);
            long frame_crop_left_offset = 0;
            long frame_crop_right_offset = 0;
            long frame_crop_top_offset = 0;
            long frame_crop_bottom_offset = 0;
            if (frame_cropping_flag != 0){
                frame_crop_left_offset = uev();
                frame_crop_right_offset = uev();
                frame_crop_top_offset = uev();
                frame_crop_bottom_offset = uev();
            }
            u(1); // vui_parameters_present_flag
            // Crop offsets are counted in 2-pixel units, and height and vertical crop units
            // double when frame_mbs_only_flag is 0. For example width_minus1 119, height_minus1 67,
            // progressive and bottom crop 4 give 120*16 = 1920 by 68*16 - 8 = 1080.
            videoWidth = (pic_width_in_mbs_minus1 + 1)*16 - 2*frame_crop_left_offset - 2*frame_crop_right_offset;
            videoHeight = (2-frame_mbs_only_flag)*(pic_height_in_map_units_minus1+1)*16 - 2*(2-frame_mbs_only_flag)*frame_crop_top_offset - 2*(2-frame_mbs_only_flag)*frame_crop_bottom_offset;
            Logger.log_error("Video stream resolution " + videoWidth + " x " + videoHeight);
        }catch(Exception e){
            Logger.log_exception(e);
        }
    }

    /**
     * Exp-Golomb: counts leading zero bits (the terminating 1 is consumed by the loop test), then
     * adds 2^n - 1 to the next n bits. Bits 0 0 1 1 1 give n = 2, then 3 + 3 = 6.
     */
    private long ev(boolean signed){
        int bitcount = 0;
        while(getBit() == 0 && bitcount< 32){
            bitcount +=1;
        }
        long retval = ((1 << bitcount) - 1) + u(bitcount);
        long code = retval;
        // Signed mapping turns odd codes positive and even codes negative: 1 becomes 1, 2 becomes
        // -1, 3 becomes 2 and 4 becomes -2.
        if (signed){
            if ((1&code) != 0)
                retval = (code+1)/2;
            else
                retval = -(code/2);
        }
        return retval;
    }

    private long uev(){
        return ev(false);
    }
    private long sev(){
        return ev(true);
    }

    /**
     * Reads bits most significant first; no_of_bits 0 returns 0 without moving pos.
     */
    private long u(int no_of_bits){
        long retval = 0;
        for (int i = 0; i < no_of_bits; i++){
            retval = (retval << 1) | getBit();
        }
        return retval;
    }

    /**
     * Reads bit pos counting from the top bit of each byte: pos 10 is byte 1, shift 5. pos always
     * advances, and past the array end the access throws, which decode catches.
     */
    private long getBit(){
        long retval;
        int byte_pos = pos/8;
        int shift = 7-(pos%8);
        pos++;
        retval = (data[byte_pos] & (1<<shift)) >> shift;
        return retval;
    }

    /**
     * Consumes each list's signed deltas only while nextScale stays non-zero; once it hits 0,
     * later entries read nothing and reuse lastScale. The values are discarded, so this only
     * advances pos.
     */
    private void skip_scaling_list(int list_size){
        long lastScale = 8;
        long nextScale = 8;
        for (int i = 0; i < list_size; i++) {
            if (nextScale != 0) {
                nextScale = (lastScale + sev() + 256) % 256;
            }
            lastScale = (nextScale == 0) ? lastScale : nextScale;
        }
    }
}
